// Stand-in for the host platform's validation results of an operation: here only its message.
package kd.bos.entity.validate;

public class ValidateResultCollection {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
