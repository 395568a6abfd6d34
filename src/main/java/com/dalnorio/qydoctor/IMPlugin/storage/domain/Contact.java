/*
 * Read-only holder filled by CursorTransformToObject through its private fields; it has getters
 * but no setters or constructor arguments, so its values come from reflection, not from calling
 * code.
 */
package com.dalnorio.qydoctor.IMPlugin.storage.domain;

/**
 * One row of im_contact. Fields are named as the columns, so CursorTransformToObject fills them.
 */
public class Contact {
    /**
     * Filled from the id column like the other fields, but it has no getter.
     */
    private long id;
    // 联系人ID
    private String contactId;
    // 联系人姓名
    private String contactName;
    // 联系人头像地址
    private String headIconUrl;
    /**
     * Every String field here stays null when its column is NULL, since the transform skips NULL
     * values instead of storing them.
     */
    private String hospitalId;
    private String hospitalName;
    private String departmentId;
    private String departmentName;
    // 员工号
    private String doctorStaff;
    private String phoneNumber;
    // 证号
    private String doctorCode;
    // 性别, numeric text such as "1"
    private String sex;
    // 头像本地路径
    private String localHeadPath;

    public String getContactId() {
        return contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getHeadIconUrl() {
        return headIconUrl;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getDoctorStaff() {
        return doctorStaff;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDoctorCode() {
        return doctorCode;
    }

    public String getSex() {
        return sex;
    }

    public String getLocalHeadPath() {
        return localHeadPath;
    }
}
