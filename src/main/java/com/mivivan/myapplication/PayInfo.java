/*
 * Mutable bean for one game purchase. CpOrder reads the user, login, product, amount, money type,
 * server and role fields to sign its order request, then writes cpOrderId back into the same
 * object. No setter validates its input; unset int fields stay 0 and unset String fields stay
 * null.
 */
package com.mivivan.myapplication;

/**
 * 游戏支付信息
 */
public class PayInfo {
    private String userId;
    /**
     * CpOrder sends this through String.valueOf, so an unset amount goes out as "0".
     */
    private int amount;
    private String moneyType;
    /**
     * moduleType, productInfo, serverName and roleName are not part of CpOrder's signed request.
     */
    private int moduleType;
    private String productId;
    private String productName;
    private String productInfo;
    private int serverId;
    private String serverName;
    private String roleName;
    private int roleLevel;
    private String roleId;
    private String gameToken;
    /**
     * Kept as a String and sent to the server unchanged.
     */
    private String loginTime;
    /**
     * Null until CpOrder receives code 0 and sets it from the reply's orderId.
     */
    private String cpOrderId;

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public String getMoneyType() { return moneyType; }

    public void setMoneyType(String moneyType) { this.moneyType = moneyType; }

    public int getModuleType() { return moduleType; }

    public void setModuleType(int moduleType) { this.moduleType = moduleType; }

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName; }

    public String getProductInfo() { return productInfo; }

    public void setProductInfo(String productInfo) { this.productInfo = productInfo; }

    public int getServerId() { return serverId; }

    public void setServerId(int serverId) { this.serverId = serverId; }

    public String getServerName() { return serverName; }

    public void setServerName(String serverName) { this.serverName = serverName; }

    public String getRoleName() { return roleName; }

    public void setRoleName(String roleName) { this.roleName = roleName; }

    public int getRoleLevel() { return roleLevel; }

    public void setRoleLevel(int roleLevel) { this.roleLevel = roleLevel; }

    public String getRoleId() { return roleId; }

    public void setRoleId(String roleId) { this.roleId = roleId; }

    public String getGameToken() { return gameToken; }

    public void setGameToken(String gameToken) { this.gameToken = gameToken; }

    public String getLoginTime() { return loginTime; }

    public void setLoginTime(String loginTime) { this.loginTime = loginTime; }

    public String getCpOrderId() { return cpOrderId; }

    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
}
