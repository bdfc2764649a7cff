// Stand-in for the Vault API (not the real Vault plug-in): the result of a balance change.
package net.milkbowl.vault.economy;

/** Outcome of a withdraw or deposit. */
public class EconomyResponse {
    /** Result kinds. */
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
