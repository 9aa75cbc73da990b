/*
 * Shows a full-screen screen for buying the premium upgrade. onCreate lays the window out edge to
 * edge, shifts content clear of a display cutout and the navigation bar, paints the title with a
 * gradient and labels the buy button from the stored pro state and price. Tapping buy creates a
 * BillingProcessor; once it reports itself initialised it launches the purchase of the product id
 * from resources, and results of that flow arrive through onActivityResult. A completed purchase
 * is stored in Singleton, announced with a "boughtpro" event and a toast, and closes the screen;
 * onDestroy releases the processor.
 */
package com.zenletor.schooltimetable;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.greenrobot.eventbus.EventBus;

public class IAPActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    Button buybutton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult");
        if (bp != null && !bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Each tap builds and initialises a new processor; when the billing service is unavailable
     * nothing happens.
     */
    private void doiapstuff(){
        if (BillingProcessor.isIabServiceAvailable(this)) {
            bp = BillingProcessor.newBillingProcessor(this, null, new BillingProcessor.IBillingHandler() {
                @Override
                public void onProductPurchased(String productId, TransactionDetails details) {
                    System.out.println("onProductPurchased: " + productId + " TransactionDetails: " + details);
                    // The product id is stored as the pro marker, and the event lets other screens
                    // react to the unlock.
                    Singleton.getInstance().setPRO(productId);
                    EventBus.getDefault().post(new Notification("boughtpro"));
                    Toast.makeText(IAPActivity.this, "Pro Features have been unlocked!\nThank you for purchasing!", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onPurchaseHistoryRestored() {
                    System.out.println("onPurchaseHistoryRestored");

                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {
                    System.out.println("onBillingError errorCode: " + errorCode + " and error: " + (error != null ? error.getLocalizedMessage() : null));

                }

                @Override
                public void onBillingInitialized() {
                    System.out.println("onBillingInitialized");
                    try {
                        bp.purchase(IAPActivity.this, getResources().getString(R.string.productid));
                    }
                    catch(Exception e){
                        System.out.println("Error onBillingInitialized: "+e.getLocalizedMessage());
                    }
                }
            });

            bp.initialize();
        }
    }

    /**
     * Null until a buy tap finds billing available.
     */
    private BillingProcessor bp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);
        // Fullscreen hides the status bar; on KitKat and later the layout may extend past the
        // screen edges, and on P and later it may also extend into a short-edge display cutout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        ((ImageButton)findViewById(R.id.backbutton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(IAPActivity.this.getResources(), R.drawable.back)));
        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Pushes the content below the cutout so it is not covered.
        if(Singleton.getInstance().cutOutHeight>0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.linearlayout).getLayoutParams();
            params.topMargin = Singleton.getInstance().cutOutHeight;
            findViewById(R.id.linearlayout).setLayoutParams(params);
        }

        ViewGroup.LayoutParams params = findViewById(R.id.navbarbackground).getLayoutParams();
        // Sizes the bottom background to the navigation bar height so content is laid out above
        // it.
        params.height = Singleton.getInstance().getNavBarHeight(IAPActivity.this);
        findViewById(R.id.navbarbackground).setLayoutParams(params);

        // Vertical gradient spanning one text size in height: the start colour fills the first
        // 30%, then it blends to the end colour.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0,
                ((TextView)findViewById(R.id.activitytitle)).getPaint().getTextSize(),
                new int[]{
                        getResources().getColor(R.color.startGradientColor),
                        getResources().getColor(R.color.endGradientColor),
                },

                new float[]{
                        0.3f, 1
                },
                Shader.TileMode.CLAMP);
        ((TextView)findViewById(R.id.activitytitle)).getPaint().setShader(linearGradient);

        buybutton = findViewById(R.id.buybutton);
        buybutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doiapstuff();
            }
        });

        // Already-pro users see an ownership message; otherwise the cached price is shown when it
        // is known.
        if(Singleton.getInstance().checkIfPro()){
            buybutton.setText("You already own Premium!");
        }
        else{
            if(Singleton.getInstance().iapPrice!=null){
                buybutton.setText("Buy: "+Singleton.getInstance().iapPrice);
            }
            else{
                buybutton.setText("Buy");
            }
        }

    }

    @Override
    public void onDestroy() {
        // Frees the billing connection if a processor was ever created.
        if (bp != null) {
            bp.release();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
