package com.dalnorio.qydoctor.IMPlugin.storage.dto;

/**
 * Gson target for the sender and receiver objects in message userData. Fields map to JSON keys by
 * name; missing keys stay null.
 */
public class StandardUserDto {
    String role;
    String visitName;
    String userPetname;
    String name;

    public String getRole() {
        return role;
    }

    public String getVisitName() {
        return visitName;
    }

    public String getUserPetname() {
        return userPetname;
    }

    public String getName() {
        return name;
    }
}
