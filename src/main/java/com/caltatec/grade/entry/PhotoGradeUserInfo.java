/*
 * Model whose public fields are filled from JSON by the shared ENTRY_MANAGER, one field per
 * same-named key.
 */
package com.caltatec.grade.entry;

public class PhotoGradeUserInfo {
    
    public static final EntryAnalysis<PhotoGradeUserInfo> ENTRY_MANAGER = new EntryAnalysis<>(PhotoGradeUserInfo.class);
    
    public String nickName;
    public String faceUrl;
    public String pingFaceUrl;
    
    public int age;
    
    public boolean isFav;
    public boolean isBirthdayHidden;
    public String locationProv;
    
    public int sex;
}
