/*
 * A dialog that offers quarterly, half-yearly and yearly subscriptions plus a restore button, and
 * shows when the current subscription runs out. onCreate registers one handler with both
 * MessageQueue and BookShop. It then adds a button for each subscription type BookShop reports,
 * tagged with its SubscribeItem, and finally an untagged restore button. onClick uses that tag to
 * start either a purchase or a restore. The handler refreshes the button prices on message 4001
 * and the expiry text on 5004, and finalize removes the handler from both registries.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjProduct;
import com.dorvevo.pay.BookShop;
import com.dorvevo.pay.SubscribeItem;
import com.dorvevo.util.SkuDetails;

import java.text.SimpleDateFormat;

public class SubscribeView extends AlertDialog implements View.OnClickListener {
	
	/**
	 * Button size in density-independent units; onCreate multiplies by the display density, so at
	 * density 2.0 a button is 600 by 100 pixels.
	 */
	final private int BTN_WIDTH = 300;
	final private int BTN_HEIGHT = 50;
	private LinearLayout group;
	private Button yearButton;
	private Button halfyearlyButton;
	private Button quarterButton;
	
	/**
	 * Set at the end of onCreate to the items behind the buttons actually created, or null for a
	 * type BookShop did not offer. onClick purchases only an item identical to one of these.
	 */
	private SubscribeItem yearItem = null;
	private SubscribeItem quarterItem = null;
	private SubscribeItem halfItem = null;
	
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			switch (message.what)
			{
				case 4001:
					SkuDetails item = (SkuDetails)message.obj;
					if(item.equals(SubscribeItem.FOVSubscribeType.FOVSubscribe_Quarter) ||
				      item.equals(SubscribeItem.FOVSubscribeType.FOVSubscribe_Half)||
					  item.equals(SubscribeItem.FOVSubscribeType.FOVSubscribe_Year))
					{
						// updateText rereads all three prices at once, not just the one named in
						// the message.
						updateText();
					}
					break;
				case 5004 : 
					update();
					break;
			}
		}
	};
	

	/**
	 * Runs only when the object is garbage collected, and removes the handler from both registries
	 * onCreate added it to.
	 */
	@Override
	public void finalize()
	{
		MessageQueue.get().remove(mHandler);
		BookShop.getInstance().removeHandler(mHandler);
	}
	
	public SubscribeView(Context context) {
		super(context);
	}
	
	/**
	 * For each button that exists, appends the stored price when a valid product record is found,
	 * otherwise shows the plain label. For example, a valid quarter product with price "2.99"
	 * gives the SubscribeQuarter text followed by ": 2.99".
	 */
	private void updateText()
	{
		if(this.quarterButton!=null)
		{
			ObjProduct product =   DBManager.getInstance().queryProductByID(BookShop.iAP_SubscribeQuarter);
			if(product!=null && product.isValid)
				quarterButton.setText(getContext().getString(R.string.SubscribeQuarter) + ": " + product.price);
			else
				quarterButton.setText(R.string.SubscribeQuarter);
		}
		
		if(this.halfyearlyButton!=null)
		{
			ObjProduct product = DBManager.getInstance().queryProductByID(BookShop.iAP_SubscribeHalfYearly);
			if(product!=null && product.isValid)
				halfyearlyButton.setText(getContext().getString(R.string.SubscribeHalf) + ": " + product.price);
			else
				halfyearlyButton.setText(R.string.SubscribeHalf);
		}
		
		if(this.yearButton!=null)
		{
			ObjProduct product = DBManager.getInstance().queryProductByID(BookShop.iAP_SubscribeYear);
			if(product!=null && product.isValid)
				yearButton.setText(getContext().getString(R.string.SubscribeYear) + ": " + product.price);
			else
				yearButton.setText(R.string.SubscribeYear);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe);
		MessageQueue.get().add(mHandler);
		BookShop.getInstance().addHandler(mHandler);
		group = (LinearLayout) findViewById(R.id.subscribeGroup);

		SubscribeItem year = null;
		SubscribeItem quarter = null;
		SubscribeItem half = null;
		// Pixels per density-independent unit, used for the button sizes below; the top margins of
		// 20 are raw pixels.
		float scale = this.getContext().getResources().getDisplayMetrics().density;

		// If BookShop reports two items of the same type, the later one wins.
		for (SubscribeItem p : BookShop.getInstance().getSubscribeItems()) {
			if(p.type == SubscribeItem.FOVSubscribeType.FOVSubscribe_Half){
				half = p;
			}else if (p.type == SubscribeItem.FOVSubscribeType.FOVSubscribe_Year) {
				year = p;
			}else if (p.type == SubscribeItem.FOVSubscribeType.FOVSubscribe_Quarter) {
				quarter = p;
			}
		}

		// The quarter button gets no text here; its label is set by updateText at the end of
		// onCreate.
		if (quarter != null) {
			Button btn = new Button(this.getContext());
			btn.setTextColor(Color.WHITE);
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (BTN_WIDTH * scale), (int) (BTN_HEIGHT * scale));
			param.setMargins(0, 20, 0, 0);
			btn.setLayoutParams(param);
			btn.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.coverflow_button));
			btn.setTag(quarter);
			btn.setOnClickListener(this);
			quarterButton = btn;
			group.addView(btn);
		}
		
		if (half != null) {
			Button btn = new Button(this.getContext());
			btn.setTextColor(Color.WHITE);
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (BTN_WIDTH * scale), (int) (BTN_HEIGHT * scale));
			param.setMargins(0, 20, 0, 0);
			btn.setLayoutParams(param);
			btn.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.coverflow_button));
			btn.setText(R.string.SubscribeHalf);
			btn.setTag(half);
			btn.setOnClickListener(this);
			halfyearlyButton = btn;
			group.addView(btn);
		}
		
		if (year != null) {
			Button btn = new Button(this.getContext());
			btn.setTextColor(Color.WHITE);
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (BTN_WIDTH * scale), (int) (BTN_HEIGHT * scale));
			param.setMargins(0, 20, 0, 0);
			btn.setLayoutParams(param);
			btn.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.coverflow_button));
			btn.setText(R.string.SubscribeYear);
			btn.setTag(year);
			btn.setOnClickListener(this);
			yearButton = btn;
			group.addView(btn);
		}
	

		// The restore button has no tag, which is how onClick tells it apart from the subscription
		// buttons.
		Button btn = new Button(this.getContext());
		btn.setTextColor(Color.WHITE);
		btn.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.coverflow_button));
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (BTN_WIDTH * scale), (int) (BTN_HEIGHT * scale));
		param.setMargins(0, 20, 0, 0);
		btn.setLayoutParams(param);
		
		btn.setText(R.string.RestoreSubscribe);
		btn.setOnClickListener(this);
		group.addView(btn);

		// The item fields are assigned only after every button exists; then the expiry text and
		// the prices are filled in.
		yearItem = year;
		quarterItem = quarter;
		halfItem = half;
		update();
		updateText();
	}

	@Override
	public void onClick(View v) {
		// The tag is null only for the restore button. Restore starts only when canRestore allows
		// it, followed by a toast saying it has begun.
		SubscribeItem item = (SubscribeItem) v.getTag();
		if (item == null) {
			if(BookShop.getInstance().canRestore()){
				BookShop.getInstance().restore();
				Toast toast = Toast.makeText(this.getContext(), R.string.BeginRestore, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (item == yearItem || item == halfItem || item == quarterItem) {
			BookShop.getInstance().purchase(item.IAPItem);
		}
	}
	
	/**
	 * Shows NoSubscribe when BookShop has no validity time, otherwise that time in MM-dd-yyyy
	 * form.
	 */
	private void update()
	{
		TextView text = (TextView)findViewById(R.id.subscribeTime);
		if(BookShop.getInstance().subscribeValidTime == null)
		{
			text.setText(R.string.NoSubscribe);
		}
		else
		{
			SimpleDateFormat formatter=new SimpleDateFormat("MM-dd-yyyy");
			text.setText(formatter.format(BookShop.getInstance().subscribeValidTime));
		}		
		
	}
}
