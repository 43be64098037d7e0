package cn.udesk.saas.sdk.activity;

import org.jivesoftware.smack.packet.PacketExtension;

/** A delivery receipt (XEP-0184) for the message with the given id. */
public class ReceiptExtension implements PacketExtension {
    private String xmlns = "";
    private String id;

    /** xmlns is the attribute text as written, e.g. " xmlns='urn:xmpp:receipts'". */
    public void setReceipt(String xmlns, String id) {
        this.xmlns = xmlns;
        this.id = id;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public CharSequence toXML() {
        return "<received" + xmlns + " id='" + id + "'/>";
    }
}
