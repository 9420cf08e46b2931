/*
 * Shows a list of accounts as rows of account_chooser_row, with email, display name and an
 * asynchronously loaded photo. The row whose ZUID equals the ZUID given at construction gets a
 * check image; every other row has its check image cleared. Taps and long presses on a row pass
 * that row's account to the listener. A long press also passes the pressed view. Both are skipped
 * when the listener is null.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.accounts.zohoutil.coillib.ImageErrorCodes;
import com.zoho.accounts.zohoutil.coillib.ImageLoadingLibrary;

import java.util.ArrayList;

class AccountsManageListAdapter extends RecyclerView.Adapter<AccountsManageListAdapter.AccountsViewHolder>{

    private ArrayList<UserData> accounts = null;
    /**
     * When null, no row gets the check image.
     */
    private String currentUserZUID = null;
    private OnUserInteractedListener listener = null;
    private Context context;

    class AccountsViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView email;
        private ImageView userDP;
        private ImageView checkedImage;
        /**
         * The account this holder was last bound to. The photo callback compares against it by
         * reference to drop bitmaps from an older bind.
         */
        private UserData userData;
        private RelativeLayout container;


        /**
         * The callback may complete after the holder has been recycled. The bitmap is then dropped
         * unless the row still shows the account it was fetched for.
         */
        void fetchPhoto(final UserData userData) {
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
                    // A failed fetch shows a toast even if the row now shows a different account.
                    Toast.makeText(context,error.getDescription(),Toast.LENGTH_LONG).show();
                }
            });
        }

        AccountsViewHolder(View v) {
            super(v);

            name = (TextView) v.findViewById(R.id.tvName);
            email = (TextView) v.findViewById(R.id.tvEmail);
            userDP = (ImageView) v.findViewById(R.id.ivUserImage);
            checkedImage = (ImageView) v.findViewById(R.id.ivIsCurrentImage);
            container = (RelativeLayout) v.findViewById(R.id.rlContainer);
        }
    }

    AccountsManageListAdapter(ArrayList<UserData> accounts,String currentUserZUID,OnUserInteractedListener listener,Context context){
        this.accounts = accounts;
        this.currentUserZUID = currentUserZUID;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public AccountsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_chooser_row, parent, false);
        return new AccountsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountsViewHolder holder, int position) {
        final UserData userData = accounts.get(position);

        holder.email.setText(userData.getEmail());
        holder.name.setText(userData.getDisplayName());
        // The photo is requested before the check image is set, and the check logic does not
        // depend on the fetch.
        holder.fetchPhoto(userData);


        // Every path sets the check image, either to ic_selected or to a null bitmap. This way a
        // recycled row that once showed the current user does not keep its check mark.
        if(currentUserZUID != null){
            // getZuid() is dereferenced here, so every account needs a non-null ZUID whenever
            // currentUserZUID is set.
            if(userData.getZuid().equals(currentUserZUID)){
                holder.checkedImage.setImageResource(R.drawable.ic_selected);
            } else {
                Bitmap bitmap = null;
                holder.checkedImage.setImageBitmap(bitmap);
            }
        } else {
            Bitmap bitmap = null;
            holder.checkedImage.setImageBitmap(bitmap);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAccountClicked(userData);
                }
            }
        });

        // Each bind replaces both listeners, so the callbacks always receive the account now bound
        // to this row.
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener != null) {
                    listener.onAccountLongPressed(userData, view);
                }
                // Returns true even with no listener. This marks the long press as consumed, so
                // releasing it does not also fire the click listener.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Implemented by the owner of the list. It receives the account for a tap, and the account
     * together with the pressed row view for a long press.
     */
    interface OnUserInteractedListener {
        void onAccountClicked(UserData accountData);
        void onAccountLongPressed(UserData accountData,View view);
    }

}
