/*
 * Pairs a string code with an int name; the empty constructor leaves code null and name 0, and the
 * setters let both be filled later.
 */
package com.galdebex.vimo.model.info;

public class MyLanguage {
    public String code;
    public int  name;
    public MyLanguage(){

    }
    public MyLanguage(String code, int name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public int getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(int name) {
        this.name = name;
    }

}
