/*
 * Abstract holder of a member's profile fields, all public and mutable. calmValue, calmEnabled,
 * salmValue, salmEnabled and status are the only fields with initialisers, and toString prints a
 * fixed subset for logging.
 */
package app.model2;

public abstract class MemberProfile
{
    
    public int gender;

    public String memberAccount;
    
    public String memberName;
    
    public String avatar;
    
    public String location;

    public int runLength;
    public String phone;
    public String bindPhone;
    public String birthday;
    public String dateLocal;
    public boolean isSignUpByEmail;
    public int age;
    public int pcAlarm;

    public String nickname;

    public String signature;
    
    public float stepLength;
    public float lowTempAlarmValue;
    
    public int hrAlarmValue;
    
    public int memberType;
    
    public String career;
    
    public String province;
    public float height;
    public float weight;
    public String city;
    public String industry;
    public int units;

    public int calmValue = 1300;
    public int calmEnabled = 0;
    public int salmValue = 10000;
    public int salmEnabled = 1;

    public int status = 0;
    public int runStepRate;
    public int hrAlarmRate;
    
    public float tempAlarmValue;
    public String ownerDevicesId;
    
    @Override
    public String toString()
    {
        // String.format here uses the default locale, so the decimal separator of the step length
        // can vary. %.0f rounds height and weight to whole numbers, so a height of 172.6 prints as
        // 173.
        String strElements =
                "mMemberNickName: " + this.nickname
        + ", mMemberName: " + this.memberName
        + String.format(",mnRunLength:%d," , this.runLength)
        + String.format("mMemberHight:%.0f,", this.height)
        + String.format("mMemberWeight:%.0f,", this.weight)
        + String.format("mGender:%d," , this.gender)
        + String.format("mStepLength:%.1f,", this.stepLength)
        + String.format("mBirthday:%s,", this.birthday);
        
        return "{" + strElements + "}";
    }
}
