/*
 * Shows the user's stored payment cards as a swipeable carousel with a trailing "add card" page, a
 * row of position dots, and a badge counting cards that still lack a number. After the view is
 * created, onActivityCreated calls initViews to wire the pager, adapter and settings row, and then
 * readArguments to load cards from PaymentManager. The cards list is shared state: the adapter
 * renders it, updateDots sizes the dots from it, and onActivityResult replaces or extends it when
 * the card and settings screens return. Card taps, the add page and the settings row each launch
 * AlleyPayActivity with their own request code, which onActivityResult then uses to decide how to
 * update.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.teltatro.alley.AlleyPayActivity;
import com.teltatro.alley.ContactActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.SetAlleypayPasswordActivity;
import com.teltatro.alley.UrlActivity;
import com.teltatro.alley.data.CreditCard;

import java.util.ArrayList;

import util.Logger;
import exceptions.CardLoadException;
import app.checkout.PaymentManager;
import analytics.EventTracker;
import analytics.Analytics;

public class AlleyPayIndexFragment extends BaseFragment
        implements View.OnClickListener
{
    private final String tag = AlleyPayIndexFragment.class.getSimpleName();

    /**
     * Taken from the container in onCreateView2 and used afterwards for inflating pages, building
     * intents, dots and the dialog, so it is null before the view exists.
     */
    private Context context;

    private ViewPager viewPager;
    private CardPagerAdapter cardAdapter;
    private LinearLayout dotsLayout;

    private RelativeLayout payLayout;
    private RelativeLayout paySpotLayout;
    private TextView paySpotCounts;

    /**
     * Backing list for both the pager and the dots; the pager always shows one more page than this
     * list holds.
     */
    private ArrayList<CreditCard> cards = new ArrayList<>();
    /**
     * Mirrors the children of dotsLayout one to one, so updateDots can tell from its size whether
     * the dot row must be rebuilt.
     */
    private ArrayList<ImageView> dotViews =  new ArrayList<>();;

    // ---------------------------------------
    //  1. Lifecycle Methods
    // ---------------------------------------

    @Override
    public void onCreate2(Bundle savedInstanceState)
    {
        super.onCreate2(savedInstanceState);
    }


    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the container's context instead of the activity's, because the adapter, dots and
        // dialog all read this field later.
        context = container.getContext();
        rootView = inflater.inflate(R.layout.alleypay_index_fragment, container, false);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The order matters: readArguments writes to paySpotCounts and cardAdapter, and initViews
        // is where those are created.
        initCallbacks();
        initViews();
        readArguments();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_alleypay_faq, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.alleypay_faq) {
            Intent intent = new Intent(context, UrlActivity.class);
            intent.putExtra("url", "https://content.example/announce/pay.html");
            intent.putExtra("title", getString(R.string.title_about_alley_pay));
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // New credit card register
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            CreditCard card = (CreditCard) data.getExtras().getParcelable("current_credit_card");
            // Only one card may be main, so a new main card clears the flag on every existing card
            // first.
            if (card.getIsMain() == 1) {
                for (CreditCard newCard : this.cards) {
                    newCard.setIsMain(0);
                }
            }
            // Appending puts the card at index size-1, so the add-card page, which sits at index
            // size, stays last.
            this.cards.add(card);
            this.cardAdapter.notifyDataSetChanged();
            this.updateDots();
        }
        // Updated card list returned
        else if (data != null) {
            // This list replaces the adapter's backing list; getItemPosition returning
            // POSITION_NONE makes notifyDataSetChanged rebuild every page from it.
            this.cards = data.getExtras().getParcelableArrayList("credit_card_list");

            if (this.cards == null) {
                return;
            }

            this.cardAdapter.notifyDataSetChanged();
            this.updateDots();

            // Pay spot
            int lockedCount = PaymentManager.countCardsWithoutNumber();
            Logger.debug(tag, "lockedCount = " + lockedCount);
            // Unlike readArguments, this branch also hides the badge, so it disappears once no
            // card is left without a number.
            if (lockedCount > 0) {
                paySpotCounts.setText(String.valueOf(lockedCount));
                paySpotLayout.setVisibility(View.VISIBLE);
            }
            else {
                paySpotLayout.setVisibility(View.GONE);
            }
        }
    }


    // ---------------------------------------
    //  2. Override Methods
    // ---------------------------------------

    @Override
    public void initViews()
    {
        super.initViews();

        // Needed so onCreateOptionsMenu is called and the FAQ item appears.
        setHasOptionsMenu(true);

        // Pay setting
        payLayout = rootView.findViewById(R.id.setting_pay_layout);
        payLayout.setOnClickListener(this);
        paySpotLayout = rootView.findViewById(R.id.setting_pay_spot_layout);
        paySpotCounts = rootView.findViewById(R.id.setting_pay_spot_counts);

        viewPager = rootView.findViewById(R.id.view_pager);
        cardAdapter = new CardPagerAdapter();
        viewPager.setAdapter(cardAdapter);
        // The false argument draws pages in normal order while CardPageTransformer rotates and
        // fades them during swipes.
        viewPager.setPageTransformer(false, new CardPageTransformer());

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Dots are only recolored here, because the page count does not change when the
                // user swipes.
                updateDots();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        dotsLayout = rootView.findViewById(R.id.spot_layout);

        //------------ Pay locked ------------
        if (PaymentManager.getPayPasswordStatus() == -1) {
            showLockedDialog();
        }
    }


    @Override
    public void readArguments()
    {
        super.readArguments();

        // Pay Spot
        int lockedCount = PaymentManager.countCardsWithoutNumber();
        Logger.debug(tag, "lockedCount = " + lockedCount);
        // The badge is only shown here and never hidden, since it starts from whatever visibility
        // the layout gives it.
        if (lockedCount > 0) {
            paySpotCounts.setText(String.valueOf(lockedCount));
            paySpotLayout.setVisibility(View.VISIBLE);
        }

        // Load stored credit cards
        try {
            cards = PaymentManager.loadCreditCards();
        }
        catch (CardLoadException e) {
            cards = new ArrayList<>();
            e.printStackTrace();
        }

        Logger.debug(tag, "size = " + cards.size());
        // The adapter reads the cards field directly, so reassigning the list takes effect only
        // after this notify.
        cardAdapter.notifyDataSetChanged();

        updateDots();
    }


    @Override
    public void onClick(View v)
    {
        // Request code 15 marks results from the settings screen; onActivityResult treats them as
        // a full list reload.
        if (v == payLayout) {
            Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                    getString(R.string.ga_action_alley_pay_drawer_entry),
                    getString(R.string.ga_label_alley_pay_setting));
            Intent intent = new Intent(context, AlleyPayActivity.class);
            startActivityForResult(intent, 15);
            EventTracker.trackEvent("快付_快付設定");
        }
    }

    // ---------------------------------------
    //  4. Adapter Classes
    // ---------------------------------------

    private class CardPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // The extra page is the add-card slot; for example, two cards give three pages, with
            // index 2 as the add page.
            if (cards == null) {
                return 0;
            } else {
                return cards.size() + 1;
            }

        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {

            View row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.alleypay_card_item_rotation_layout, null);

            int payIco;

            ImageView image = row.findViewById(R.id.card_type);

            // Page index equal to the card count is the trailing add-card page; every lower index
            // maps to cards.get(position).
            if (position == cards.size()) {
                image.setBackgroundResource(R.drawable.card_noitem);
                row.findViewById(R.id.unlock_mark).setVisibility(View.INVISIBLE);
                // When no cards exist, the add page is at index 0 and the main mark keeps whatever
                // visibility the layout gives it.
                if (position != 0) {
                    row.findViewById(R.id.main_card_mark).setVisibility(View.INVISIBLE);
                }

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                                getString(R.string.ga_action_alley_pay_register),
                                getString(R.string.ga_label_set_new_card));
                        // Statuses 1 and 2 open card registration with request code 10, status 0
                        // first sends the user to set a password, and any other status makes the
                        // tap do nothing.
                        if (PaymentManager.getPayPasswordStatus() == 1 || PaymentManager.getPayPasswordStatus() == 2) {
                            Intent intent = new Intent(context, AlleyPayActivity.class);
                            intent.putExtra("pay_password_procedure", 4);
                            startActivityForResult(intent, 10);
                            EventTracker.trackEvent("快付_新增信用卡");
                        } else if (PaymentManager.getPayPasswordStatus() == 0) {
                            Intent intent = new Intent(getActivity(), SetAlleypayPasswordActivity.class);
                            intent.putExtra("pay_password_procedure", 1);
                            startActivity(intent);
                        }

                    }

                });
            } else {
                CreditCard card = cards.get(position);
                // Type codes 1 to 3 choose a brand icon; any other value leaves the image with its
                // layout background.
                switch (card.getCardType()) {
                    case "1": {
                        payIco = R.drawable.mastercard_l;
                        image.setBackgroundResource(payIco);
                        break;
                    }
                    case "2": {
                        payIco = R.drawable.visacard_l;
                        image.setBackgroundResource(payIco);
                        break;
                    }
                    case "3": {
                        payIco = R.drawable.jcbcard_l;
                        image.setBackgroundResource(payIco);
                        break;
                    }
                }

                ((TextView)row.findViewById(R.id.card_name)).setText(card.getCardName());
                ((TextView)row.findViewById(R.id.card_expiry_date)).setText("**/**");

                // A card with no stored number is shown as locked: masked digits, an unlock mark
                // and every field dimmed to 40% opacity.
                if (TextUtils.isEmpty(card.getCardNumber())) {
                    ((TextView)row.findViewById(R.id.card_last_number)).setText("****");
                    row.findViewById(R.id.unlock_mark).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.card_name).setAlpha(0.4f);
                    row.findViewById(R.id.card_expiry_date).setAlpha(0.4f);
                    row.findViewById(R.id.card_last_number).setAlpha(0.4f);
                    row.findViewById(R.id.card_type).setAlpha(0.4f);
                } else {
                    ((TextView)row.findViewById(R.id.card_last_number)).
                            setText(card.getCardNumber().substring(card.getCardNumber().length() - 4));
                    row.findViewById(R.id.unlock_mark).setVisibility(View.INVISIBLE);
                    row.findViewById(R.id.card_name).setAlpha(1f);
                    row.findViewById(R.id.card_expiry_date).setAlpha(1f);
                    row.findViewById(R.id.card_last_number).setAlpha(1f);
                    row.findViewById(R.id.card_type).setAlpha(1f);
                }

                // Each page sets the main mark both ways because pages are rebuilt after every
                // notify, and the layout's default must not leak through.
                if (card.getIsMain() == 1) {
                    row.findViewById(R.id.main_card_mark).setVisibility(View.VISIBLE);
                } else {
                    row.findViewById(R.id.main_card_mark).setVisibility(View.INVISIBLE);
                }

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, AlleyPayActivity.class);
                        intent.putExtra("pay_password_procedure", 3);
                        // The position passed is the index in the cards list, so the edit screen
                        // and the list it returns must keep the same order.
                        intent.putExtra("credit_card_index", position);
                        startActivityForResult(intent, 11);
                    }

                });
            }
            container.addView(row);
            return row;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate all pages on each
            // notifyDataSetChanged, which keeps the list, the add page and the main marks in sync.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    private class CardPageTransformer implements ViewPager.PageTransformer
    {

        @Override
        public void transformPage(View view, float position)
        {
            // Position is 0 for the centered page, -1 one page to the left and 1 one page to the
            // right; the centered card rests at -30 degrees, and at position 0.5 it is at 150
            // degrees.
            view.findViewById(R.id.credit_card_layout).setRotation(-30 + (360 * position));
            // The shadow fades from full at the center to 0 as the page reaches position -1, such
            // as when it is swiped off to the left.
            view.findViewById(R.id.credit_card_shadow).setAlpha(1 + position);
        }

    }


    // ---------------------------------------
    //  5. Inner Methods
    // ---------------------------------------

    public void updateDots() {
        // Position of the selected page, used as the index of the one highlighted dot.
        int selectedPosItem = viewPager.getCurrentItem();

        // if dots already created then just change background
        if (dotViews.size() == cards.size() + 1) {
            for (int i = 0; i < dotViews.size(); i++) {
                ImageView dot = dotViews.get(i);
                // changing background based on position of image in viewpager
                if (i == selectedPosItem) {
                    dot.setBackgroundResource(R.drawable.wt_dot1);
                } else {
                    dot.setBackgroundResource(R.drawable.wt_dot0);
                }
            }
        } else {// else create dots and set the background
            // Clears both the list and the layout together so dotViews keeps mirroring
            // dotsLayout's children.
            dotViews.clear();
            dotsLayout.removeAllViews();
            for (int i = 0; i < cards.size() + 1; i++) {
                ImageView dot = new ImageView(context);
                LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every dot except the first gets a 7dp left gap, converted to pixels with the
                // screen density, so the dots are spaced without leading space.
                if (i != 0) {
                    linearparams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
                }
                dot.setLayoutParams(linearparams);

                // changing background based on position of image in viewpager
                if (i == selectedPosItem) {
                    dot.setBackgroundResource(R.drawable.wt_dot1);
                } else {
                    dot.setBackgroundResource(R.drawable.wt_dot0);
                }
                dotViews.add(dot);
                dotsLayout.addView(dot);
            }
        }
    }


    public void showLockedDialog()
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error_verify_locked_title)
                .setMessage(R.string.error_verify_lock_message)
                .setCancelable(false)
                .setPositiveButton(R.string.text_contact_service, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, ContactActivity.class);
                        intent.putExtra("contact_report_category", 1);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, NewMainActivity.class);
                        intent.putExtra("extra_function_id", 40);
                        // CLEAR_TOP with SINGLE_TOP returns to an existing main activity instance
                        // instead of stacking a new one, which closes this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                })
                .show();
    }
}
