/*
 * Binds each row of a column-wise query result to a RecyclerView tile showing a subordinate's
 * name, average day progress, optional score, photo, shift state and user type icon. The adapter
 * reads its row count from the shared ColumnWiseResultHashMap, and each ItemViewHolder reads cell
 * values from that same map at its bound position. Taps and long presses on a tile are passed back
 * to the owning SubordinatesListFragment with the row index, and the long press also passes the
 * map.
 */
package talsanex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.PercentageGauge;
import custom_widgets.ScoreView;

import pelrevia.ColumnWiseResultHashMap;

public class SubordinatesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	int ScreenID;
	public Context context;
	Animation rotate;

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	boolean loading = false;

	/**
	 * The map must not be null, because getItemCount reads its row count as soon as the
	 * RecyclerView asks.
	 */
	public SubordinatesListAdapter(Context context,
	                               SubordinatesListFragment subordinatesListFragment,
	                               ColumnWiseResultHashMap column_wise) {
		columnWiseResultHashMap = column_wise;
		this.context = context;
		this.subordinatesListFragment = subordinatesListFragment;
	}
	

	 ColumnWiseResultHashMap columnWiseResultHashMap;

	 SubordinatesListFragment subordinatesListFragment;

	/**
	 * The map is swapped before the refresh so that getItemCount and every rebind read the new
	 * rows.
	 */
	public void notifyDataSetChanged(ColumnWiseResultHashMap mydata) {
		this.columnWiseResultHashMap = mydata;
		super.notifyDataSetChanged();
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                  int viewType) {
		// Every row uses the same tile layout, matching the single view type 0 returned by
		// getItemViewType.
		RecyclerView.ViewHolder holder = null;
		// inflate the item layout
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.subordinates_list_tile, parent, false);
		holder = new ItemViewHolder(v);

		return holder;
	}

	// replace the contents of a view
	// invoked by the layout manager
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
	                             final int position) {
		((ItemViewHolder) holder).populateView(position);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getItemCount() {
		return columnWiseResultHashMap.getRowCount();
	}

	

	/**
	 * Caches the tile's views once per holder; the RecyclerView rebinds recycled holders to new
	 * positions through populateView.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder {

		TextView username;
		PercentageGauge avgProgress;
		ImageView img;
		ImageView imgbg;
		View view;
		int position;
		ImageView userTypeIcon;
		ScoreView scoreView;

		public ItemViewHolder(View itemView) {
			super(itemView);
			view = itemView;
			username = (TextView) itemView
					.findViewById(R.id.username);
			avgProgress = (PercentageGauge) itemView
					.findViewById(R.id.avgprogress);

			img = itemView.findViewById(R.id.img);
			imgbg = itemView.findViewById(R.id.imagebg);
			scoreView = itemView.findViewById(R.id.scoreView);
			userTypeIcon = itemView.findViewById(R.id.userTypeIcon);
		}



		/**
		 * The position must be stored before setData, because getData looks up cells by this
		 * field. The listeners capture position2 from this bind, so after a rebind they report the
		 * new row.
		 */
		public void populateView(final int position2) {
			position = position2;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					subordinatesListFragment.onClick(position2);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					subordinatesListFragment.onItemHold(columnWiseResultHashMap, position2);
					// Returning true consumes the long press, so the plain click listener does not
					// also fire.
					return true;
				}
			});
			setData();
		}

		/**
		 * Every branch sets the visibility or tint explicitly, so a recycled tile never keeps
		 * values from its previous row.
		 */
		public void setData() {
			username.setText(getData("FirstName") + " "
					+ getData("LastName"));
			// Float.parseFloat throws on text that is not a number, so AverageDayProgress must
			// hold numeric text.
			avgProgress.setRangeProgress(Float.parseFloat((getData("AverageDayProgress"))),true,true);
			// A score of "-1" hides the gauge. Any other value, for example "72.5", is shown as
			// setScore(72.5f, 100).
			if(getData("EmpScore").equalsIgnoreCase("-1")) {
				scoreView.setVisibility(View.GONE);
			} else {
				scoreView.setVisibility(View.VISIBLE);
				scoreView.setScore(Float.parseFloat(getData("EmpScore")), 100);
			}
			UserInformation.setEmpPhotoToHolder(context, getData("EmpID"),
					img,
					100);
			// A status of "0" tints the photo background with the closed-shift colour. Any other
			// value, for example "1", uses the open-shift colour.
			if (getData("CurShiftStatus").equalsIgnoreCase("0")) {
				imgbg.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.ShiftClosed)));
			} else {
				imgbg.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.ShiftOpen)));
			}


			// An EmpType of "-1" hides the icon, "1" shows app_user_icon, and any other value, for
			// example "2", shows am_icon.
			if(getData("EmpType").equalsIgnoreCase("-1")){
				userTypeIcon.setVisibility(View.GONE);
			} else {
				userTypeIcon.setVisibility(View.VISIBLE);
				if (getData("EmpType").equalsIgnoreCase("1"))
					userTypeIcon.setImageResource(R.drawable.app_user_icon);
				else userTypeIcon.setImageResource(R.drawable.am_icon);
			}


		}

		public String getData(String columnName) {
			return columnWiseResultHashMap.getColumnValue(
					columnName, position);
		}

		/**
		 * Decodes Base64 text with the default flags, then builds a Bitmap from the full byte
		 * array.
		 */
		public Bitmap getBitmap(String base64) {
			byte[] imageAsBytes = Base64.decode(base64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(imageAsBytes, 0,
					imageAsBytes.length);
		}
	}
}
