/*
 * Shows two terms texts, each with its own checkbox, and an agree button. Agreeing needs both
 * boxes ticked; it then saves TERMS_AGREE and pops this fragment. As a FragmentBackHandler, it
 * answers a back press with a confirm dialog whose positive button sends the user to the home
 * screen.
 */
package com.bradanix.xdsdk.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.SP;

/**
 * Receives clicks from both checkboxes and the agree button, but acts only on the agree button.
 */
public class XDTermsFragment extends Fragment implements View.OnClickListener, FragmentBackHandler{
    CheckBox terms1, terms2;
    Button agree;
    View view;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated by resource name, and initView must bind the views before
        // initListener uses them.
        view = inflater.inflate(XDHelper.getIdentifier(getActivity(), "txwy_terms_fragment", "layout"), container, false);
        initView();
        initListener();
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == agree.getId()) {
            // With only one box ticked, a toast asks the user to check the terms and the fragment
            // stays open.
            if (terms1.isChecked() && terms2.isChecked()) {

                // 不再提醒密勾选
                SP.putBoolean(getActivity(), Constants.TERMS_AGREE, true);
                // The agreement flag is saved before popping, so it is already stored once the
                // previous screen shows again.
                getFragmentManager().popBackStack();
            } else {
                XDHelper.showToast(getActivity(), getActivity().getResources().getString(XDHelper.getIdentifier(getActivity(), "TXWY_PLEASE_CHECK_TERMS","string")));
            }
        }
    }

    private void initView() {
        terms1 = (CheckBox) view.findViewById(XDHelper.getIdentifier(getActivity(), "cbTerms1", "id"));
        terms2 = (CheckBox) view.findViewById(XDHelper.getIdentifier(getActivity(), "cbTerms2", "id"));
        agree = (Button) view.findViewById(XDHelper.getIdentifier(getActivity(), "btnAgree", "id"));
        TextView tvTerms1 = (TextView) view.findViewById(XDHelper.getIdentifier(getActivity(), "tvTerms1", "id"));
        TextView tvTerms2 = (TextView) view.findViewById(XDHelper.getIdentifier(getActivity(), "tvTerms2", "id"));
        // The scrolling movement method lets long terms text scroll inside its own TextView.
        tvTerms1.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvTerms2.setMovementMethod(ScrollingMovementMethod.getInstance());

    }

    private void initListener() {
        // Checkbox clicks also reach onClick, but they match no branch there, so the box just
        // toggles.
        terms1.setOnClickListener(this);
        terms2.setOnClickListener(this);
        agree.setOnClickListener(this);

    }

    /**
     * 弹出退出确认提示
     */
    @Override
    public boolean onBackPressed() {

        // Back does not close this fragment directly; it opens a confirm dialog whose button
        // labels come from string resources found by name.
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(getActivity().getString(XDHelper.getIdentifier(getActivity(), "MSG_QUIT_ALERT_INFO", "string")))
                .setPositiveButton(getActivity().getString(XDHelper.getIdentifier(getActivity(), "ERROR_CONFIRM", "string")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The positive button starts the launcher home activity, which moves the
                        // user to the home screen without finishing anything.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getActivity().getString(XDHelper.getIdentifier(getActivity(), "MESSAGE_UPDATE_CANCEL", "string")),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                    }
                })
                .create()
                .show();
        // Always returns true once the dialog is shown, with either choice or none.
        return true;
    }
}
