// Stand-in for the host platform's upgrade hook: called by the deploy framework before it runs an app's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
