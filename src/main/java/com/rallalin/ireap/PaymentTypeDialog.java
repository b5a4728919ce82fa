/*
 * Shows the cart in a translucent dialog through ItemListAdapter and offers a card button and a
 * cash button. The card button closes the dialog and reports, through PaymentTypeListener, the
 * payment type given to the constructor. The cash button only closes the dialog.
 */
package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

/**
 * Custom dialog view to select Payment Method when confirming an order.
 *
 */
public class PaymentTypeDialog extends Dialog implements View.OnClickListener {
    private PaymentTypeListener listener;
    private String paymentType;
    public static String PAYMENT_CASH="CASH";
    public static String PAYMENT_CARD="CARD";

    /**
     * status is passed on unchanged, and paymentType defaults to PAYMENT_CASH.
     */
    public PaymentTypeDialog(Context context,iReapApplication app,List cart,int status, PaymentTypeListener listener){
        this(context,app,cart,status,PAYMENT_CASH,listener);
    }
    /**
     * The cart goes to ItemListAdapter, so it must hold LineItem elements. A status of 0 gives the
     * sale title, and any other value gives the return title.
     */
    public PaymentTypeDialog(Context context,iReapApplication app,List cart,int status,String paymentType,PaymentTypeListener listener) {
        super(context,R.style.Theme_Dialog_Translucent);
        this.listener=listener;
        this.paymentType=paymentType;
        setContentView(R.layout.dialog_payment_type);
        ListView listView = (ListView)findViewById(R.id.dialog_item_list);
        ItemListAdapter adapter=new ItemListAdapter(context,app,cart);
        listView.setAdapter(adapter);
        Button cardButton=(Button)findViewById(R.id.dialog_button_card);
        Button cashButton=(Button)findViewById(R.id.dialog_button_cash);
        cardButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        //for status 0 the card button is hidden
        if(status==0){
            cardButton.setVisibility(View.GONE);
            setTitle(R.string.process_sale);
        }
        else{
            setTitle(R.string.process_return);
        }

    }


    /**
     * The card button reports the stored paymentType, so with the shorter constructor it reports
     * PAYMENT_CASH. The cash button dismisses without calling the listener, so the caller gets no
     * callback on that path.
     */
    public void onClick(View v) {

        int id=v.getId();
        if(id==R.id.dialog_button_card){
            this.dismiss();
            listener.onPaymentTypeSelected(paymentType);
        }
        else if(id==R.id.dialog_button_cash){
            this.dismiss();
        }
    }
}
