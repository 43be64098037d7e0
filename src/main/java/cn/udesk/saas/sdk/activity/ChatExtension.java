package cn.udesk.saas.sdk.activity;

import org.jivesoftware.smack.packet.PacketExtension;

/** Content sent outside the body (the product card): <udesk xmlns='udesk:chat'><content>..</content></udesk>. */
public class ChatExtension implements PacketExtension {
    private String content;

    /** The content must be XML-escaped already. */
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getElementName() {
        return "udesk";
    }

    @Override
    public String getNamespace() {
        return "udesk:chat";
    }

    @Override
    public CharSequence toXML() {
        return "<udesk xmlns='udesk:chat'><content>" + content + "</content></udesk>";
    }
}
