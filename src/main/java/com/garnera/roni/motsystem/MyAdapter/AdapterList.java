/*
 * A plain holder for one vehicle row: id, registration, owner name, phone, MOT date text, SMS
 * count and SMS language. Every field is a boxed type and stays null until its setter runs.
 * LazyAdapter reads these values to fill one list row, and after a successful send it bumps the
 * count in place on the same object.
 */
package com.garnera.roni.motsystem.MyAdapter;

public class AdapterList {
    private Integer ID = null;
    private String RegNo = null;
    private String Name = null;
    private String Phone = null;
    private String MotDate = null;
    /**
     * LazyAdapter treats a null count as zero, both when it shows the row and when it increments
     * after a send.
     */
    private Integer SMSCount = null;
    /**
     * SMSBody reads 0 as "use the SmsLanguage preference", and codes 1 to 6 as a fixed message
     * layout.
     */
    private Integer SMSLang = null;

    public Integer getID() {
        return ID;
    }

    public void setID(Integer id) {
        ID = id;
    }


    public String getRegNo() {
        return RegNo;
    }

    public void setRegNo(String regNo) {
        RegNo = regNo;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }


    public String getMotDate() {
        return MotDate;
    }

    public void setMotDate(String motDate) {
        MotDate = motDate;
    }

    public Integer getSMSCount() {
        return SMSCount;
    }

    public void setSMSCount(Integer sMSCount) {
        SMSCount = sMSCount;
    }

    public Integer getSMSLang() {
        return SMSLang;
    }

    public void setSMSLang(Integer sMSLang) {
        SMSLang = sMSLang;
    }

}
