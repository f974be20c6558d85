package com.selvilia.core.doughminion;

/**
 * Who buys a product (source XID) and for whom (target XID, may be null).
 */
public class PurchaseIntent {
    private final String m_productId;
    private final String m_sourceXid;
    private final String m_targetXid;

    public PurchaseIntent(String productId, String sourceXid, String targetXid) {
        m_productId = productId;
        m_sourceXid = sourceXid;
        m_targetXid = targetXid;
    }

    public String getProductId() {
        return m_productId;
    }

    public String getSourceXid() {
        return m_sourceXid;
    }

    public String getTargetXid() {
        return m_targetXid;
    }
}
