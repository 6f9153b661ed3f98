/*
 * Top-level request for storing annexes against a source bill, identified by source system, type
 * and bill number, with one entry per file.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.util.List;

/**
 * 附件中间表参数：来源系统编码、来源单据类型、来源单据编号和附件分录。
 */
public class AnnexMiddleBillModel {

    private String yrpg_sourcesys_number;
    private String yrpg_source_type;
    /**
     * When no bill has this number the tests expect error 9999, a message saying the source bill
     * has not yet been generated, and the stored middle bill deleted.
     */
    private String yrpg_source_billno;
    /**
     * Files bind in list order: the prepay test expects F1 then F2.
     */
    private List<AnnexEntryEntity> annexEntryEntities;

    public String getYrpg_sourcesys_number() {
        return yrpg_sourcesys_number;
    }

    public void setYrpg_sourcesys_number(String yrpg_sourcesys_number) {
        this.yrpg_sourcesys_number = yrpg_sourcesys_number;
    }

    public String getYrpg_source_type() {
        return yrpg_source_type;
    }

    public void setYrpg_source_type(String yrpg_source_type) {
        this.yrpg_source_type = yrpg_source_type;
    }

    public String getYrpg_source_billno() {
        return yrpg_source_billno;
    }

    public void setYrpg_source_billno(String yrpg_source_billno) {
        this.yrpg_source_billno = yrpg_source_billno;
    }

    public List<AnnexEntryEntity> getAnnexEntryEntities() {
        return annexEntryEntities;
    }

    public void setAnnexEntryEntities(List<AnnexEntryEntity> annexEntryEntities) {
        this.annexEntryEntities = annexEntryEntities;
    }
}
