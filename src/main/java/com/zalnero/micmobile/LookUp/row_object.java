/*
 * A plain holder for one Look Up row whose fields the adapters read and write. checked is flipped
 * by the row's check box and read when Get Price collects part numbers.
 */
package com.zalnero.micmobile.LookUp;

/**
 * One row of the Look Up list: a level entry or a part, with the prices that Get Price adds.
 */
public class row_object {

    /**
     * Every string starts as "", which the priced adapter takes to mean the value was not sent.
     */
    private String full_json_query_row = "";
    private String part_number = "";
    private String notice = "";
    private String leaf = "";
    /**
     * Kept here rather than in the check box view, so a mark survives both row recycling and
     * hiding the check boxes.
     */
    private boolean checked = false;

    /**
     * Price, List_Price and Available are always shown on a priced row; stock_qty, costprice and
     * listprice are shown only when not empty.
     */
    private String Price = "";
    private String List_Price = "";
    private String Available = "";
    private String stock_qty = "";
    private String costprice = "";
    private String listprice = "";

    public String getfull_json_query_row(){return this.full_json_query_row;}
    public void setfull_json_query_row(String full_json_query_row){this.full_json_query_row = full_json_query_row;}

    public String getpart_number(){return this.part_number;}
    public void setpart_number(String part_number){this.part_number = part_number;}

    public String getnotice(){return this.notice;}
    public void setnotice(String notice){this.notice = notice;}

    public String getleaf(){return this.leaf;}
    public void setleaf(String leaf){this.leaf = leaf;}

    public boolean getchecked(){return this.checked;}
    public void setchecked(boolean checked){this.checked = checked;}

    public String getPrice(){return this.Price;}
    public void setPrice(String Price){this.Price = Price;}

    public String getList_Price(){return this.List_Price;}
    public void setList_Price(String List_Price){this.List_Price = List_Price;}

    public String getAvailable(){return this.Available;}
    public void setAvailable(String Available){this.Available = Available;}

    public String getstock_qty(){return this.stock_qty;}
    public void setstock_qty(String stock_qty){this.stock_qty = stock_qty;}

    public String getcostprice(){return this.costprice;}
    public void setcostprice(String costprice){this.costprice = costprice;}

    public String getlistprice(){return this.listprice;}
    public void setlistprice(String listprice){this.listprice = listprice;}
}
