// Stand-in for the host platform's request context: the current user is the system property host.userid (default 1).
package kd.bos.context;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("host.userid", "1"));
    }
}
