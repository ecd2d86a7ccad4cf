package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.history.CallingHistoryFragment;

/**
 * The history of one consultation (with a beauty advisor, or of a customer): the looks and
 * products of the calls, shown by {@link CallingHistoryFragment}, with a shopping cart for the
 * products. The intent's extras (BAInfo, CustomerInfo, BackActivity ...) are the fragment's
 * arguments.
 */
public class CallingHistoryActivity extends BaseFragmentActivity {

    private ShoppingCartWidget shoppingCartWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_history);
        final View cartButton = findViewById(R.id.checkout_cart_button);
        // The widget is set before the fragment is committed, and getShoppingCartWidget hands it
        // to the fragment.
        shoppingCartWidget = new ShoppingCartWidget.Builder(this, cartButton)
                .setCountView((TextView) findViewById(R.id.checkout_cart_indicator_text))
                .build();
        // Only on first creation. After recreation the fragment manager restores the fragment, and
        // replacing it here would reset its state.
        if (savedInstanceState == null) {
            final Fragment fragment = new CallingHistoryFragment();
            // A new Bundle keeps the fragment's arguments apart from the intent's extras. Without
            // extras the arguments are an empty bundle, never null.
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, fragment).commit();
        }
    }

    /**
     * The cart the history's products are added to.
     */
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }
}
