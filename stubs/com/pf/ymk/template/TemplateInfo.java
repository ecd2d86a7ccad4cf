// Stand-in for the makeup engine's template data (not available here): only what this project calls.
package com.pf.ymk.template;

/** A template's information: its name. */
public class TemplateInfo {

    private String name = "";

    public TemplateInfo() {
    }

    public TemplateInfo(TemplateInfo other) {
        this.name = other != null ? other.name : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
