/*
 * Binds a list of Account2 entries to RecyclerView rows, one row per entry. onCreateViewHolder
 * inflates a row, and AccountViewHolder looks up its child views once. onBindViewHolder hands each
 * row to bindAccount, which sets the text, tint, badge and photo and attaches a click handler. On
 * click, the handler either resumes the account's pending action through SessionManager and
 * forwards failures to the listener, or passes the account straight to the listener. The adapter
 * keeps the list reference it was given and reads its size and elements on each call.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class AccountsAdapter extends RecyclerView.Adapter {
    /**
     * The list is untyped, and bindAccount casts each element to Account2, so any other element
     * type throws ClassCastException when its row is bound.
     */
    private ArrayList accounts;
    private Context context;
    /**
     * May be null; the click and failure paths check it before each call.
     */
    OnAccountActionListener listener;

    AccountsAdapter(Context context, ArrayList accounts, OnAccountActionListener listener) {
        this.accounts = accounts;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // This cast works because onCreateViewHolder only ever returns AccountViewHolder
        // instances.
        bindAccount((AccountViewHolder) holder, position);
    }

    public void bindAccount(AccountViewHolder holder, final int position){
        Account2 account = (Account2) accounts.get(position);

        holder.emailView.setText(account.getEmail());
        holder.nameView.setText(account.getDisplayName());

        holder.statusView.setText(account.getStatus());

        // The selected tint applies only when a user is signed in and that user's ID equals this
        // row's. The sign-in check runs first, so getCurrentUser is reached only while someone is
        // signed in.
        if(SessionManager.getInstance(context).isUserSignedIn() && SessionManager.getInstance(context).getCurrentUser().getUserId().equals(account.getUserId())){
            holder.tintContainer.setBackgroundTintList(ContextCompat.getColorStateList(context, ColorIds.accountSelectedTint));
        } else {
            holder.tintContainer.setBackgroundTintList(ContextCompat.getColorStateList(context, ColorIds.accountTint));
        }

        // The badge and divider are always shown or hidden together. Both branches set them
        // because recycled rows would otherwise keep a previous account's state.
        if(account.hasBadge()){
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.GONE);
        }

        // Set on every bind, because a recycled row may carry another visibility from earlier use.
        holder.tintContainer.setVisibility(View.VISIBLE);
        holder.iconView.setVisibility(View.GONE);

        // The lambda captures this row's Account2. A pending action takes priority, so the
        // listener's onActionClick runs only when no action is pending.
        holder.removeButton.setOnClickListener(v -> {
            if(account.pendingAction != null){
                // Only failures are reported back. onSuccess and onInitiated do nothing here.
                SessionManager.getInstance(context).resumeAccountAction(account, account.pendingAction, new AccountListener() {
                    @Override
                    protected void onSuccess(AuthResult authResult) {

                    }

                    @Override
                    protected void onFailure(AuthError authError) {
                        // As in the else branch, listener is null-checked here.
                        if(listener != null) listener.onError(authError);
                    }

                    @Override
                    protected void onInitiated() {
                    }
                });
            } else if(listener != null){
                listener.onActionClick(account);
            }
        });

        account.loadPhoto(holder.photoView, true);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. Passing the
        // parent still supplies the row's layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.accountListItem, parent, false);
        return new AccountViewHolder(v);
    }
    class AccountViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final View dividerView;
        private final ImageView iconView;
        private final TextView emailView;
        private final ImageView photoView;
        private final ImageView badgeView;
        private final TextView statusView;
        private final RelativeLayout tintContainer;
        private final RelativeLayout removeButton;

        AccountViewHolder(View v) {
            super(v);
            nameView = v.findViewById(ViewIds.accountName);
            dividerView = v.findViewById(ViewIds.divider);
            emailView = v.findViewById(ViewIds.accountEmail);
            iconView = v.findViewById(ViewIds.icon);
            photoView = v.findViewById(ViewIds.photo);
            tintContainer = v.findViewById(ViewIds.tintContainer);
            removeButton = v.findViewById(ViewIds.removeButton);
            badgeView = v.findViewById(ViewIds.badge);
            statusView = v.findViewById(ViewIds.status);
        }
    }
    /**
     * onActionClick fires on a click when no action is pending. onError receives failures from a
     * resumed pending action.
     */
    interface OnAccountActionListener {
        void onActionClick(Account2 account);
        void onError(AuthError authError);
    }
}
