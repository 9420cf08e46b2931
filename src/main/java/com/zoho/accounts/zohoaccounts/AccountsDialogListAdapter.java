/*
 * Shows a list of accounts as rows of account_chooser_row, each with email, display name and a
 * photo that loads asynchronously. From Lollipop on, the row of the signed-in user gets a distinct
 * background tint, and SSO accounts show an extra icon and circle line. setManaging switches every
 * row between two modes. In selection mode the selection view is shown. In managing mode a close
 * icon is shown instead, and it reports the account through onAccountRemoved. Tapping a row
 * reports the account through onAccountClicked, when a listener is set.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.accounts.zohoutil.coillib.ImageErrorCodes;
import com.zoho.accounts.zohoutil.coillib.ImageLoadingLibrary;

import java.util.ArrayList;

class AccountsDialogListAdapter extends RecyclerView.Adapter<AccountsDialogListAdapter.AccountsViewHolder> {

    /**
     * The caller's list is kept by reference, not copied, and both binding and getItemCount read
     * it by position.
     */
    private ArrayList<UserData> accounts;
    private OnAccountClickedListener listener;
    private Context context;
    /**
     * Starts false, so rows open in selection mode until setManaging(true) is called.
     */
    private boolean isManaging;

    AccountsDialogListAdapter(Context context, ArrayList<UserData> accounts, String currentUserZUID, OnAccountClickedListener listener) {
        this.accounts = accounts;
        this.listener = listener;
        this.context = context;
    }

    class AccountsViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView email;
        private ImageView userDP;
        private ImageView ivClose;
        /**
         * The account this holder was last bound to, compared against in the photo callback.
         */
        private UserData userData;
        private RelativeLayout container;
        private RelativeLayout rlSelected;
        private ImageView ivSsoIcon;
        private View ssoView;


        /**
         * The photo callback may arrive after this holder has been rebound to another account. The
         * bitmap is then dropped unless the row still shows the account it was fetched for.
         */
        void fetchPhoto(final UserData userData) {
            // The field is set before the fetch starts, so any later rebind overwrites it. The
            // check in the callback is by reference (!=), not equals, so another UserData object
            // for the same account also counts as stale.
            this.userData = userData;

            userData.getPhoto(context, new ImageLoadingLibrary.PhotoFetchCallback() {
                @Override
                public void photoFetchComplete(Bitmap bitmap) {
                    if (AccountsViewHolder.this.userData != userData) {
                        return;
                    }
                    userDP.setImageBitmap(bitmap);
                }

                @Override
                public void photoFetchFailed(ImageErrorCodes error) {
                    // Failures raise a toast even when the holder has since been rebound to
                    // another account.
                    Toast.makeText(context, error.getDescription(), Toast.LENGTH_LONG).show();
                }
            });
        }

        AccountsViewHolder(View v) {
            super(v);

            name = (TextView) v.findViewById(R.id.tvName);
            ssoView = (View) v.findViewById(R.id.profile_circle_line);
            email = (TextView) v.findViewById(R.id.tvEmail);
            ivClose = (ImageView) v.findViewById(R.id.iv_close);
            userDP = (ImageView) v.findViewById(R.id.ivUserImage);
            rlSelected = (RelativeLayout) v.findViewById(R.id.current_sign_in_view);
            container = (RelativeLayout) v.findViewById(R.id.rlContainer);
            FrameLayout userImageLayout = (FrameLayout) v.findViewById(R.id.fl_user_image_layout);
            ivSsoIcon = (ImageView) v.findViewById(R.id.iv_sso_icon);

        }
    }

    @Override
    public AccountsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_chooser_row, parent, false);
        return new AccountsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AccountsViewHolder holder, int position) {
        final UserData userData = accounts.get(position);

        holder.email.setText(userData.getEmail());
        holder.name.setText(userData.getDisplayName());

        // setBackgroundTintList needs API 21, so older devices keep whatever tint the layout
        // itself defines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The sign-in check comes first, so getCurrentUser is only consulted while a user is
            // signed in. Only that user's row gets selected_color.
            if (IAMOAuth2SDK.getInstance(context).isUserSignedIn()
                    && IAMOAuth2SDK.getInstance(context).getCurrentUser().getZuid().equals(userData.getZuid())) {
                holder.rlSelected.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.selected_color));
            } else {
                holder.rlSelected.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.bottom_sheet_scroll_icon));
            }
        }

        // Both branches set both views because holders are reused. Without the GONE branch, a row
        // recycled from an SSO account would keep its SSO marker.
        if (userData.isSSOAccount()) {
            holder.ivSsoIcon.setVisibility(View.VISIBLE);
            holder.ssoView.setVisibility(View.VISIBLE);
        } else {
            holder.ivSsoIcon.setVisibility(View.GONE);
            holder.ssoView.setVisibility(View.GONE);
        }

        // In selection mode the close icon is only hidden. A click listener attached while
        // managing stays on the view, but the icon cannot be tapped while GONE.
        if(isManaging){
            holder.rlSelected.setVisibility(View.GONE);
            holder.ivClose.setVisibility(View.VISIBLE);
            holder.ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAccountRemoved(userData);
                }
            });
        } else {
            holder.rlSelected.setVisibility(View.VISIBLE);
            holder.ivClose.setVisibility(View.GONE);
        }

        // The listener is re-attached on every bind, so the click always reports the account
        // currently in this row.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAccountClicked(userData);
                }
            }
        });

        // The fetch comes after the text is bound, so name and email appear before the photo
        // arrives.
        holder.fetchPhoto(userData);
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    interface OnAccountClickedListener {
        void onAccountClicked(UserData accountData);
        void onAccountRemoved(UserData accountData);
    }

    /**
     * Rebinding every row is what applies the new mode to rows already on screen.
     */
    void setManaging(boolean isManaging) {
        this.isManaging = isManaging;
        notifyDataSetChanged();
    }
}
