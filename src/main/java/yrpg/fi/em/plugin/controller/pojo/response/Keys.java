/*
 * Source system code and source bill number that tie a reply entry back to the request it answers.
 */
package yrpg.fi.em.plugin.controller.pojo.response;

public class Keys {
    private String yrpg_sourcesys_number;
    /**
     * Set independently of the other key; either may be null.
     */
    private String yrpg_sourcesys_billno;

    public String getYrpg_sourcesys_number() {
        return yrpg_sourcesys_number;
    }

    public void setYrpg_sourcesys_number(String yrpg_sourcesys_number) {
        this.yrpg_sourcesys_number = yrpg_sourcesys_number;
    }

    public String getYrpg_sourcesys_billno() {
        return yrpg_sourcesys_billno;
    }

    public void setYrpg_sourcesys_billno(String yrpg_sourcesys_billno) {
        this.yrpg_sourcesys_billno = yrpg_sourcesys_billno;
    }
}
