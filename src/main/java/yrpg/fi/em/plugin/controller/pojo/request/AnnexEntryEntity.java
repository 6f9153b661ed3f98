/*
 * One file entry of AnnexMiddleBillModel, wrapping an Annex with its own id and type.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

/**
 * 附件中间表分录：附件标识、附件类型、附件本身，以及是否关联合同和关联的合同号。
 */
public class AnnexEntryEntity {

    private String annexId;
    /**
     * The wrong-type, mixed-types and unlisted-type cases in the tests all expect error 9999 and
     * the stored middle bill deleted.
     */
    private String annexType;
    private Annex annex;
    /**
     * A primitive, so an entry that never sets it reads as false.
     */
    private boolean contract;
    private String contractBillNo;

    public String getAnnexId() {
        return annexId;
    }

    public void setAnnexId(String annexId) {
        this.annexId = annexId;
    }

    public String getAnnexType() {
        return annexType;
    }

    public void setAnnexType(String annexType) {
        this.annexType = annexType;
    }

    public Annex getAnnex() {
        return annex;
    }

    public void setAnnex(Annex annex) {
        this.annex = annex;
    }

    public boolean isContract() {
        return contract;
    }

    public void setContract(boolean contract) {
        this.contract = contract;
    }

    public String getContractBillNo() {
        return contractBillNo;
    }

    public void setContractBillNo(String contractBillNo) {
        this.contractBillNo = contractBillNo;
    }
}
