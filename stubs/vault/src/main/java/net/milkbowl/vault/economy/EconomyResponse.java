// Stand-in for Vault: the outcome of a withdrawal or deposit.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    /** Nothing reads a response back, so its values are not kept. */
    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {}
}
