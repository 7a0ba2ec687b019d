/*
 * Sugar ORM record with a member id, text payload, premium status and int timestamp, exposed
 * through unchecked accessors. memberId is not declared unique, so nothing here stops two rows for
 * one member.
 */
package mobile9.database;

import com.orm.SugarRecord;

public class MemberTable extends SugarRecord {

    private int memberId;

    private String jsonData;

    private int premiumStatus;

    private int timestamp;

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public int getPremiumStatus() {
        return premiumStatus;
    }

    public void setPremiumStatus(int premiumStatus) {
        this.premiumStatus = premiumStatus;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
