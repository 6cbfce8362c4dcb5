/*
 * Plain data holder for one store product: its index, SKU, title, type, price, amount and whether
 * it is consumable.
 */
package games.spearmint.matchanimal;

public class IProduct {
    public int index;
    public String sku;
    public String title;
    public String type;
    public double price;
    public int amount;
    public boolean consumable;

    /**
     * consumable comes before type here, which differs from the order of the fields.
     */
    IProduct(int index, String sku, String title, boolean consumable, String type, double price, int amount) {
        this.index = index;
        this.sku = sku;
        this.title = title;
        this.consumable = consumable;
        this.type = type;
        this.price = price;
        this.amount = amount;
    }
}
