/*
 * Mutable holder for one linked third-party account, filled from and saved to AccountStore's keys.
 */
package app.account;

public class ThirdAccount {
    /**
     * Number of devices currently bound, stored as current_bind_count.
     */
    private int boundCount;
    private String socialUid;
    private String taskId;
    /**
     * Platform type, stored as platform_type; AccountStore reads 4 when it is absent.
     */
    private int type;
    /**
     * Account identifier, stored as platform_uid; an empty value makes AccountStore report no
     * account.
     */
    private String account;

    public int getBoundCount() {
        return boundCount;
    }

    public String getSocialUid() {
        return socialUid;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getType() {
        return type;
    }

    public String getAccount() {
        return account;
    }

    public void setBoundCount(int boundCount) {
        this.boundCount = boundCount;
    }

    public void setSocialUid(String socialUid) {
        this.socialUid = socialUid;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String toString() {
        return "ThirdAccount{" +
                "\nboundCount=" + boundCount +
                ",\ntype=" + type +
                ",\nSocialUid='" + socialUid + '\'' +
                ",\ntaskId='" + taskId + '\'' +
                ",\naccount='" + account + '\'' +
                '}';
    }
}
