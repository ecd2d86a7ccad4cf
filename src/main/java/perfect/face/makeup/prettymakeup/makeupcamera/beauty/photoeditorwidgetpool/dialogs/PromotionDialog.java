/*
 * Promotion dialog with two buttons. Both buttons record the user's choice in goToStore and
 * dismiss the dialog; the store button also opens a store page through Analytics. A dismiss
 * listener set in onActivityCreated reports the recorded choice to the optional
 * PromotionDismissListener. The dismissed flag limits that report to a single call.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseDialogFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Analytics;

public class PromotionDialog extends BaseDialogFragment
{
    private View rootView;
    private View nextTimeButton;
    private View goToStoreButton;
    private PromotionDismissListener dismissListener2;
    /**
     * Set on the first onDismiss, so the listener hears about the dismissal only once even if
     * onDismiss fires again.
     */
    boolean dismissed = false;
    /**
     * Stays false for any dismissal other than the store button, so closing the dialog another way
     * reports false.
     */
    boolean goToStore = false;

    public void setDismissListener(PromotionDismissListener listener) {
        dismissListener2 = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.promotion_youcam_perfect_dialog, container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        nextTimeButton = rootView.findViewById(R.id.nextTimeButton);
        goToStoreButton = rootView.findViewById(R.id.goToStoreButton);

        nextTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                goToStore = false;
                dismiss();
            }
        });

        // Puts the store button in the selected state, so a state-dependent background can show it
        // as the highlighted choice.
        goToStoreButton.setSelected(true);
        goToStoreButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Set before dismiss so the dismiss listener reports true.
                goToStore = true;
                dismiss();
                Analytics.openStorePage(PromotionDialog.this.getActivity(), "xxxxxxxxxxxxxx", "ymk", "downloadycpdialog");
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(dismissed) return;
                dismissed = true;
                if(dismissListener2 != null) {
                    dismissListener2.onPromotionDismissed(goToStore);
                }
            }
        });
    }

    public interface PromotionDismissListener{
        void onPromotionDismissed(boolean goToStore); 
    }
}
