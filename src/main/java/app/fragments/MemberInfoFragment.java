/*
 * Shows the member's profile for editing and submits the changes. onActivityCreated takes
 * MemberInfo from the host; when there is none, it opens LoginActivity and sets nothing up.
 * Otherwise initViews builds the sextual and birthday spinners, the date picker and the submit
 * handler, and readArguments then fills the fields from the member, masks the phone and dims
 * preset values. Submit validates the form and sends a new MemberInfo through AlleyApi, and
 * UpdateMemberInfoCallback shows the outcome and, on success, requests member info again.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.LoginActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.TermsActivity;
import com.teltatro.alley.VerifyPhoneActivity;
import com.teltatro.alley.data.MemberInfo;
import com.teltatro.alley.data.MemberInfoResponse;

import adapter.HintArrayAdapter;
import api.AlleyApi;
import app.callback.ResponseHandler;
import app.dialog.LoginErrorDialogBuilder;
import json.JsonParser;
import util.AppUtils;
import util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class MemberInfoFragment extends BaseFragment {

    private final String tag = MemberInfoFragment.class.getSimpleName();

    /**
     * Taken from the container's context in onCreateView, so it must be a BaseActivity; it
     * supplies the member and serves as context for adapters and dialogs.
     */
    private BaseActivity host;
    private MemberInfo member;
    private ArrayList<String> sextualItems;
    private ArrayList<String> birthdayItems;
    private HintArrayAdapter sextualAdapter;
    private HintArrayAdapter birthdayAdapter;
    private DatePickerDialog datePicker;
    /**
     * Fixed pattern with Locale.US, so picked dates use ASCII digits whatever the device locale;
     * these strings are what submit sends.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Cleared when sextual or birthday is already on file; readArguments then disables the
     * birthday spinner, and submit skips the birthday hint check for a disabled spinner.
     */
    private boolean birthdayEditable = true;

    private void openVerifyPhone(View view) {
        Intent intent = new Intent(host, VerifyPhoneActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.info(tag, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Read before any view setup, because initViews and readArguments both dereference member.
        member = host.getMemberInfo();

        if (member == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // Returns without calling initViews or readArguments, leaving the layout unfilled;
            // request code 1 goes with the login screen.
            startActivityForResult(intent, 1);
            return;
        }

        if (member.getSextual() != null || member.getBirthday() != null) {
            birthdayEditable = false;
        }

        // initViews must run first, because readArguments uses birthdayAdapter, which initViews
        // creates.
        initViews();
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host = (BaseActivity) container.getContext();
        // Inflated with no parent, so layout params from the fragment container are not applied to
        // the root.
        rootView = inflater.inflate(R.layout.member_info_fragment, null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Uri imageUri, String picturePath) {

    }

    @Override
    public void initViews() {
        super.initViews();
        setNavBar(0);

        sextualItems = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sextual)));
        // The hint is appended after the resource options, so the options keep positions 0 to n-1;
        // that position is the value submitted as sextual.
        sextualItems.add(getResources().getString(R.string.text_hint_member_info_sextual));

        Spinner sextual = rootView.findViewById(R.id.member_info_sextual);
        sextualAdapter = new HintArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item);
        sextualAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sextualAdapter.addAll(sextualItems);
        sextual.setAdapter(sextualAdapter);

        sextual.setSelection(sextualAdapter.getCount());
        sextualAdapter.notifyDataSetChanged();

        Spinner birthday = rootView.findViewById(R.id.member_info_birthday);
        birthdayAdapter = new HintArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item);
        birthdayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Logger.debug(tag, "getBirthday " + member.getBirthday());
        birthdayItems = new ArrayList<String>();
        // A stored birthday becomes the first entry, so readArguments can find it with
        // getPosition.
        if (member.getBirthday() != null) {
            birthdayItems.add(member.getBirthday());
        }
        birthdayItems.add(getResources().getString(R.string.text_hint_member_info_birthday));
        birthdayItems.add(getResources().getString(R.string.text_hint_member_info_birthday));

        birthdayAdapter.addAll(birthdayItems);
        birthday.setAdapter(birthdayAdapter);

        birthday.setSelection(birthdayAdapter.getCount());

        // The spinner never opens its own dropdown: the touch listener consumes the touches and
        // opens the date picker when the finger lifts.
        birthday.setClickable(false);
        birthday.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        datePicker.show();
                        break;
                }

                // Returning true for every action, not only ACTION_UP, is what stops the spinner
                // from handling the touch itself.
                return true;
            }
        });

        Calendar calendar = Calendar.getInstance();
        // The picker starts on today's date, taken from a fresh Calendar.
        datePicker = new DatePickerDialog(host,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        // DatePicker months are zero-based like Calendar's, so monthOfYear goes in
                        // unchanged.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        dateFormat.format(calendar.getTime());
                        // The list is rebuilt rather than edited, so the adapter holds just the
                        // new date followed by the hint, dropping any stored birthday.
                        birthdayItems = new ArrayList<String>();
                        birthdayItems.add(dateFormat.format(calendar.getTime()));
                        birthdayItems.add(getResources().getString(R.string.text_hint_member_info_birthday));
                        birthdayAdapter.clear();
                        birthdayAdapter.addAll(birthdayItems);
                        Spinner birthday = rootView.findViewById(R.id.member_info_birthday);
                        birthday.setSelection(birthdayAdapter.getCount());
                        birthdayAdapter.notifyDataSetChanged();
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        TextView privacy = rootView.findViewById(R.id.member_info_privacy);
        // The privacy text resource carries HTML markup that is rendered here; a tap anywhere on
        // it opens TermsActivity.
        privacy.setText(Html.fromHtml(getResources().getString(R.string.text_member_info_privacy)));
        privacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TermsActivity.class);
                startActivity(intent);
            }
        });

        Button submit = rootView.findViewById(R.id.member_info_submit);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Submission is refused with a toast when a text field is empty, a spinner has no
                // selection, or the birthday spinner is enabled and still shows the hint text.
                if (((EditText) rootView.findViewById(R.id.member_info_name)).getText()
                        .toString().equals("")
                        || (((EditText) rootView.findViewById(R.id.member_info_email)).getText()
                        .toString().equals(""))
                        || (((EditText) rootView.findViewById(R.id.member_info_name)).getText()
                        .toString().equals(""))
                        || ((Spinner) rootView.findViewById(R.id.member_info_sextual))
                        .getSelectedItem() == null
                        || ((Spinner) rootView.findViewById(R.id.member_info_birthday))
                        .getSelectedItem() == null
                        || (rootView.findViewById(R.id.member_info_birthday).isEnabled()
                        && getResources().getString(R.string.text_hint_member_info_birthday)
                        .equals(((Spinner) rootView.findViewById(R.id.member_info_birthday))
                        .getSelectedItem().toString()))) {

                    AppUtils.showToast(host, getResources().getString(R.string.text_hint_member_info_fill_all));
                } else {
                    MemberInfo memberInfo = new MemberInfo();

                    memberInfo.setName(((EditText) rootView.findViewById(R.id.member_info_name))
                            .getText().toString());
                    memberInfo.setEmail(((EditText) rootView.findViewById(R.id.member_info_email))
                            .getText().toString());
                    // Sent as the selected position in string form, e.g. position 1 becomes "1",
                    // which readArguments later turns back into a selection with Integer.valueOf.
                    memberInfo.setSextual(String.valueOf(((Spinner) rootView
                            .findViewById(R.id.member_info_sextual)).getSelectedItemPosition()));
                    memberInfo.setBirthday(((Spinner) rootView
                            .findViewById(R.id.member_info_birthday)).getSelectedItem()
                            .toString());

                    // Hidden again by hideLoading in both onError and onSuccess2 of
                    // UpdateMemberInfoCallback.
                    showLoading(getResources().getString(R.string.message_loading_data));
                    AlleyApi.getInstance().updateMemberInfo(memberInfo,
                            new UpdateMemberInfoCallback(1103));
                }
            }
        });
    }

    @Override
    public void readArguments() {
        super.readArguments();

        View phoneView = rootView.findViewById(R.id.member_phone_view);
        View verifyView = rootView.findViewById(R.id.member_verify_view);
        View verifyButton = rootView.findViewById(R.id.verify_button);

        // With a phone on file, all but the last three characters are kept and "***" is appended,
        // so a 10-character number shows its first 7 characters; otherwise the phone row is hidden
        // and the verify button opens VerifyPhoneActivity.
        if (member.getPhone().length() != 0) {
            phoneView.setVisibility(View.VISIBLE);
            verifyView.setVisibility(View.GONE);

            ((EditText) rootView.findViewById(R.id.member_info_phone)).setText(String
                    .format("%s***", member.getPhone().substring(0,
                            member.getPhone().length() - 3)));
        } else {
            phoneView.setVisibility(View.GONE);
            verifyButton.setVisibility(View.VISIBLE);
            verifyButton.setOnClickListener((View view) -> openVerifyPhone(view));
        }

        TypedValue outValue = new TypedValue();
        // Resolves the alpha stored as a resource value and reads it as a float, used to dim the
        // spinners whose values came from the member.
        getResources().getValue(R.integer.member_info_spinner_alpha, outValue, true);

        ((EditText) rootView.findViewById(R.id.member_info_name)).setText(member.getName());
        ((EditText) rootView.findViewById(R.id.member_info_email)).setText(member.getEmail());

        // The stored sextual is the position string sent on submit, so it maps straight back to a
        // spinner index.
        if (member.getSextual() != null) {
            ((Spinner) rootView.findViewById(R.id.member_info_sextual))
                    .setSelection(Integer.valueOf(member.getSextual()));
            rootView.findViewById(R.id.member_info_sextual).setAlpha(outValue.getFloat());
        }

        if (member.getBirthday() != null) {
            ((Spinner) rootView.findViewById(R.id.member_info_birthday)).setSelection(
                    birthdayAdapter.getPosition(member.getBirthday()));
            // Disabled only when a birthday exists, because birthdayEditable is false in that
            // case.
            rootView.findViewById(R.id.member_info_birthday).setEnabled(birthdayEditable);
            rootView.findViewById(R.id.member_info_birthday).setAlpha(outValue.getFloat());
        }
    }

    private class UpdateMemberInfoCallback extends ResponseHandler {

        public UpdateMemberInfoCallback(int httpCode) {
            super(httpCode);
        }

        @Override
        public void onError(String code, String message) {
            Logger.error(tag, "onFail() " + code + message);
            hideLoading();

            // The error dialog appears only when dialogBuilder is already set; otherwise the error
            // is just logged and loading is hidden.
            if (dialogBuilder != null) {
                dialogBuilder.setTitle(getString(R.string.error_error_title));
                dialogBuilder.setMessage(String.format(getString(
                                R.string.error_format_response_message),
                        code, message));
                dialogBuilder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                dialogBuilder.show();
            }
        }

        @Override
        public void onSuccess2(String success) {
            Logger.info(tag, getErrorCode() + " onSuccess() " + success);
            hideLoading();

            JsonParser jp = new JsonParser();
            MemberInfoResponse response = jp.parse(success, MemberInfoResponse.class);
            dialogBuilder = new AlertDialog.Builder(getActivity());

            // Status "200" counts as success; any other status goes to the login-error dialog,
            // with the status and message filled into the format string.
            if (response.getStatus().equals("200")) {
                dialogBuilder.setTitle(getString(R.string.message_refresh_success));
                dialogBuilder.setMessage(response.getMessage());
                dialogBuilder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the success dialog leaves this screen through the
                                // activity's back handling.
                                getActivity().onBackPressed();
                            }
                        });

                // Requests fresh member info right after a successful save, before the
                // confirmation dialog is shown.
                AlleyApi.getInstance().getMemberInfo(new api.MemberInfoCallback(host, true));

                dialogBuilder.show();
            } else {
                // This local builder shadows the dialogBuilder field, which stays set to the
                // AlertDialog builder created above.
                LoginErrorDialogBuilder dialogBuilder = new LoginErrorDialogBuilder(getActivity(), response);
                dialogBuilder.setTitle(getString(R.string.error_error_title));
                dialogBuilder.setMessage(String.format(getString(R.string.error_format_response_message),
                        response.getStatus(), response.getMessage()));
                dialogBuilder.setPositiveButton(getString(android.R.string.ok), null);
                dialogBuilder.show();
            }
        }
    }
}
