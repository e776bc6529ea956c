/*
 * Mutable bean carrying one purchase to the SDK: product, game order id, server, role, amount and
 * extra info. serverId starts at -1 instead of 0, so an unset server can be told apart from server
 * 0. The other int defaults to 0 and the strings to null. productInfo, notifyUrl and priceRate
 * have getters but no setters here, so they stay null. roleName and session can be set but not
 * read back.
 */
package com.mivivan.sdk;

/**
 * 支付信息
 */
public class SDKPayInfo {
    private String productId;
    private String productName;
    private String productInfo;
    private String cpOrderId;
    private int serverId = -1;
    private String serverName;
    private String roleId;
    private String roleName;
    private int amount;
    private String extInfo;
    private String notifyUrl;
    private String priceRate;
    private String session;

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName; }

    public String getProductInfo() { return productInfo; }

    public String getCpOrderId() { return cpOrderId; }

    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }

    public int getServerId() { return serverId; }

    public void setServerId(int serverId) { this.serverId = serverId; }

    public String getServerName() { return serverName; }

    public void setServerName(String serverName) { this.serverName = serverName; }

    public String getRoleId() { return roleId; }

    public void setRoleId(String roleId) { this.roleId = roleId; }

    public void setRoleName(String roleName) { this.roleName = roleName; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public String getExtInfo() { return extInfo; }

    public void setExtInfo(String extInfo) { this.extInfo = extInfo; }

    public String getNotifyUrl() { return notifyUrl; }

    public String getPriceRate() { return priceRate; }

    public void setSession(String session) { this.session = session; }
}
