package cz.garberix.jakub.sphereshare;

public class Config {
    /**
     * False until the billing check in SphereShareActivity or a purchase in UpgradeFragment says
     * otherwise.
     */
    public static boolean isPremium = false;

    // PLACEHOLDER: the store's base64 public key for in-app billing is not known. Replace this
    // string with the key from the store's console before any release.
    public static final String BILLING_KEY = "PLACEHOLDER-BILLING-PUBLIC-KEY";
}
