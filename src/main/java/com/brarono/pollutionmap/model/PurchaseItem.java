/*
 * Holds one store product for the settings screen: its id, display texts, price text, icon name
 * and owned flag, all fixed at construction. Only the product id can be read, and it is used to
 * start a purchase.
 */
package com.brarono.pollutionmap.model;

public class PurchaseItem {

    private String productId;
    private String title;
    private String description;
    private String price;
    private String iconName;

    private boolean owned;

    public PurchaseItem(String productId, String title, String description, String price, String iconName, boolean owned){
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.iconName = iconName;
        this.owned = owned;
    }

    public String getProductId(){
        return productId;
    }
}
