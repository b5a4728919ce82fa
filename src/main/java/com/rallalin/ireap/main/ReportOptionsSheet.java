/*
 * Shows a bottom sheet of seven report choices and reports the chosen one to an OptionListener.
 * Each radio click stores a code from 1 to 7 in selectedOption. Apply and Confirm then pass that
 * code to the listener, or show a toast while nothing is chosen. The listener comes from the
 * constructor, or from the host activity in onAttach when that activity implements the interface.
 * Cancelling and swiping the sheet hidden both end in onDismiss followed by dismiss.
 */
package com.rallalin.ireap.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rallalin.ireap.R;

public class ReportOptionsSheet extends BottomSheetDialogFragment implements View.OnClickListener {

  /**
   * Set by the one-argument constructor, then replaced in onAttach when the activity implements
   * OptionListener; if it does not, the constructor value stays.
   */
  private OptionListener listener;
  /**
   * Zero means no choice yet, and both buttons refuse to report while it is zero. Once set, the
   * code persists across Apply clicks until another radio button is tapped.
   */
  private int selectedOption = 0;
  private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
    @Override
    public void onSlide(View bottomSheet, float slideOffset) {

    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {

      switch (newState) {
        // Swiping the sheet away ends here rather than in onCancel, so this path also sends
        // onDismiss and dismisses.
        case BottomSheetBehavior.STATE_HIDDEN:
          listener.onDismiss();
          dismiss();
          break;
      }
    }
  };

  /**
   * Leaves listener null, so it only gets a value in onAttach from an activity that implements
   * OptionListener.
   */
  public ReportOptionsSheet() {
  }

  public ReportOptionsSheet(OptionListener listener) {
    this.listener = listener;
  }

  @Override
  public void setupDialog(Dialog dialog, int style) {
    super.setupDialog(dialog, style);
    // Inflated with a null parent because setContentView below supplies the real container.
    View contentView = View.inflate(getContext(), R.layout.sheet_report_options, null);

    bindViews(contentView);

    dialog.setContentView(contentView);

    // The behavior belongs to the container that setContentView places contentView into, so the
    // params are read from the parent and only after setContentView has run.
    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
    CoordinatorLayout.Behavior behavior = params.getBehavior();

    // Only a BottomSheetBehavior gets the callback, so without one a swipe-to-hide never sends
    // onDismiss.
    if (behavior != null && behavior instanceof BottomSheetBehavior) {
      ((BottomSheetBehavior) behavior).addBottomSheetCallback(sheetCallback);
    }
  }

  /**
   * Every radio button and both buttons share this fragment's onClick, which tells them apart by
   * view id.
   */
  void bindViews(View contentView) {
    // get views
    RadioButton options1 = contentView.findViewById(R.id.rb_option1);
    RadioButton options2 = contentView.findViewById(R.id.rb_option2);
    RadioButton optionsTopProd = contentView.findViewById(R.id.rb_option_top_product); // Top Products
    RadioButton optionsTopLowStckProd = contentView.findViewById(R.id.rb_option_top_low_stock); // Low Stock Products
    RadioButton optionsZeroGM = contentView.findViewById(R.id.rb_option_top_zero_gm_product); // Top Zero GM Products
    RadioButton optionsLowSalesProd = contentView.findViewById(R.id.rb_option_top_low_sales_product); // Top Low Sales Products
    RadioButton optionsProdCats = contentView.findViewById(R.id.rb_option_product_cat); // Product Categories
    Button apply = contentView.findViewById(R.id.btn_apply);
    Button confirm = contentView.findViewById(R.id.btn_confirm);

    // set click listener
    options1.setOnClickListener(this);
    options2.setOnClickListener(this);
    optionsTopProd.setOnClickListener(this);
    optionsTopLowStckProd.setOnClickListener(this);
    optionsZeroGM.setOnClickListener(this);
    optionsLowSalesProd.setOnClickListener(this);
    optionsProdCats.setOnClickListener(this);
    apply.setOnClickListener(this);
    confirm.setOnClickListener(this);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // A ClassCastException from an activity that does not implement the interface is swallowed,
    // keeping whatever listener was already set.
    try {
      this.listener = (OptionListener) activity;
    }catch (Exception e) {}
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    listener.onDismiss();
    dismiss();
  }

  @Override
  public void onClick(View view) {
    // Each check applies only to a checked radio button with the matching id. The codes do not
    // follow the field order: rb_option_top_low_stock gives 2 and rb_option2 gives 3, so tapping
    // Top Products then Confirm sends 4.
    if (view.getId() == R.id.rb_option1 && ((RadioButton) view).isChecked()) {
      selectedOption = 1;
    }

    if (view.getId() == R.id.rb_option_top_low_stock && ((RadioButton) view).isChecked()) {
      selectedOption = 2;
    }

    if (view.getId() == R.id.rb_option2 && ((RadioButton) view).isChecked()) {
      selectedOption = 3;
    }

    if (view.getId() == R.id.rb_option_top_product && ((RadioButton) view).isChecked()) {
      selectedOption = 4;
    }

    if (view.getId() == R.id.rb_option_top_zero_gm_product && ((RadioButton) view).isChecked()) {
      selectedOption = 5;
    }

    if (view.getId() == R.id.rb_option_top_low_sales_product && ((RadioButton) view).isChecked()) {
      selectedOption = 6;
    }

    if (view.getId() == R.id.rb_option_product_cat && ((RadioButton) view).isChecked()) {
      selectedOption = 7;
    }

    // Apply reports the code and leaves the sheet as it is. Confirm reports the code and then
    // dismisses the sheet.
    if (view.getId() == R.id.btn_apply) {
      if (selectedOption != 0) {
        listener.onIndustrySelected(selectedOption);
      } else {
        Toast.makeText(getActivity(), getResources().getString(R.string.error_select_data), Toast.LENGTH_SHORT).show();
      }
    }

    // Confirm calls onBusinessModelSelected where Apply calls onIndustrySelected, but both pass
    // the same selectedOption code.
    if (view.getId() == R.id.btn_confirm) {
      if (selectedOption != 0) {
        listener.onBusinessModelSelected(selectedOption);
        dismiss();
      } else {
        Toast.makeText(getActivity(), getResources().getString(R.string.error_select_data), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Both selection callbacks receive a code from 1 to 7; onDismiss is sent on cancel and on
   * swipe-hide.
   */
  public interface OptionListener {
    void onBusinessModelSelected(int selected);

    void onIndustrySelected(int selected);

    void onDismiss();
  }
}
