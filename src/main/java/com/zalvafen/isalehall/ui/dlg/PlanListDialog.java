/*
 * A two-step picker: the user chooses a plan from a set of tiles, then picks one of that plan's
 * items from a list that can be searched by keywords. Creating the view fetches the plans for the
 * current account's company and builds one tile for each. Tapping a tile records the plan and
 * slides the item panel in over the tiles; when the tiles have slid out, the items are fetched.
 * The list adapter reads `planItems` directly, so each load or clear only swaps that field and
 * notifies the adapter. Choosing a row reports the current plan and item to the listener.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.PlanInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import network.ResultCallback;

import utility.Metrics;

public class PlanListDialog extends BaseDialog {
	
	/**
	 * `plan` is whatever `selectedPlan` holds at the moment of the click, so it is null if items
	 * were searched before any tile was tapped or after the select-plan button.
	 */
	public static interface OnPlanAndItemSelectedListener {
		public void onPlanAndItemSelected(PlanInfo plan, PlanInfo.Item item);
	};

    TextView textPlanTitle;
    EditText editKeywords;
    ListView listPlans;
    View progressLoading, progressLoadingItem;
    View groupTypes, groupTypeItems, groupBanner, groupContent;
    List<PlanInfo.Item> planItems; 
    List<PlanInfo> planInfos;
    
    /**
     * The no-op default lets the no-argument constructor leave a working listener;
     * `setListener(null)` can still clear it, which is why the item click checks for null.
     */
    OnPlanAndItemSelectedListener listener = new OnPlanAndItemSelectedListener() {
		@Override
		public void onPlanAndItemSelected(PlanInfo plan, PlanInfo.Item item) {
		}
	};
    
    /**
     * A null `planItems` reads as an empty list (`getCount` returns 0), which is how `clearItems`
     * and a failed load empty the list.
     */
    BaseAdapter listAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_text_with_question_button, null);
			}
			final PlanInfo.Item item = planItems.get(position);
			final View btn = v.findViewById(R.id.btn_description);
			final View progress = v.findViewById(R.id.progress_loading);
			// The click handler is replaced on every bind, so a recycled row's button always
			// fetches the item now at its position rather than the one it showed before.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is hidden while the detail request runs, so it cannot start a
					// second request for the same row.
					btn.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					PlanInfo.getItemInfo(item.ID, new ResultCallback<PlanInfo.Item>() {
						
						@Override
						public void onResult(Boolean succeed, String message, PlanInfo.Item data) {
							btn.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);
							// On failure `data` is null and only the button comes back, with no
							// message shown.
							if(data != null) {
								new MessageDialog(data.Name, data.Description).show(getFragmentManager(), null);
							}
						}
					});
				}
			});
			TextView textTitle = (TextView) v.findViewById(R.id.text_content);
			textTitle.setText(item.Name);
			return v;
		}
		
		@Override
		public long getItemId(int position) { return planItems.get(position).ID; }
		
		@Override
		public Object getItem(int position) { return planItems.get(position); }
		
		@Override
		public int getCount() { return planItems == null ? 0 : planItems.size(); }
	};
	
	View.OnClickListener onSearchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Searching uses the current keywords and `selectedPlan`, so it also works with no
			// plan chosen, sending plan ID 0.
			loadItems();
		}
	};
	
	View.OnClickListener onSelectPlanClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clearing the plan first means later searches and picks carry no plan until another
			// tile is tapped.
			selectedPlan = null;
			uiShowCategories();
		}
	};
	
	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final PlanInfo.Item item = (PlanInfo.Item) listAdapter.getItem(position);
			if(listener != null) {
				listener.onPlanAndItemSelected(selectedPlan, item);
			}
			// With the banner hidden the dialog stays open after a pick, so several items can be
			// chosen in a row.
			if(isBannerVisible()) {
				dismiss();
			}
		}
	};
	
	public PlanListDialog() {
	}
	
	public PlanListDialog(OnPlanAndItemSelectedListener listener) {
		this.listener = listener;
	}
	
	public void setListener(OnPlanAndItemSelectedListener listener) {
		this.listener = listener;
	}
	
	public boolean isBannerVisible() {
		// `groupBanner` is only assigned in `onCreateView`, so calling this or `setBannerVisible`
		// earlier throws a NullPointerException.
		return groupBanner.getVisibility() == View.VISIBLE;
	}
	
	public void setBannerVisible(boolean val) {
		groupBanner.setVisibility(val ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Set by a tile click and cleared by the select-plan button; `loadItems` and the row click
	 * read it.
	 */
	PlanInfo selectedPlan;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.dlg_plan_list, null);

    	textPlanTitle     = (TextView) view.findViewById(R.id.text_plan_title);
    	view.findViewById(R.id.btn_select_plan).setOnClickListener(onSelectPlanClick);
    	progressLoading = view.findViewById(R.id.progress_loading);
    	progressLoadingItem = view.findViewById(R.id.progress_loading_items);
    	groupBanner  = view.findViewById(R.id.group_banner);
    	groupContent      = view.findViewById(R.id.group_content);
    	groupTypes      = view.findViewById(R.id.group_type);
    	groupTypeItems      = view.findViewById(R.id.group_type_items);
    	editKeywords    = (EditText) view.findViewById(R.id.edit_keywords);
    	listPlans       = (ListView) view.findViewById(R.id.list_plans);
    	listPlans.setAdapter(listAdapter);
    	listPlans.setOnItemClickListener(onListItemClick);
    	view.findViewById(R.id.btn_search).setOnClickListener(onSearchClick);

    	// The item panel stays hidden until the plan list has arrived and a tile has been tapped.
    	loadPlans();
        return view;
    }
    
    void loadPlans() {
    	groupContent.setVisibility(View.GONE);
    	progressLoading.setVisibility(View.VISIBLE);
    	PlanInfo.list(Account.getCurrentAccount().CompanyID, new ResultCallback<List<PlanInfo>>() {
			
			@Override
			public void onResult(Boolean succeed, String message, List<PlanInfo> data) {
				// A picker whose screen is gone by now (closed, or made again when turned) has
				// nothing left to fill or dismiss.
				if(getActivity() == null) {
					return;
				}
				// an empty plan list counts as a failure
				if(data == null || data.size() > 0)
				{}
				else
					succeed = false;
				// A failed or empty plan list closes the whole dialog rather than showing an empty
				// screen.
				if(succeed) {
			    	progressLoading.setVisibility(View.GONE);
					planInfos = data;
					uiMakePlanTypes();
				}
				else {
					dismiss();
				}
			}
		});
    }
    
    void uiMakePlanTypes() {
    	ViewGroup group = ((ViewGroup)groupTypeItems);
    	// Old tiles are removed first, so building the tiles again does not duplicate them.
    	group.removeAllViews();

    	int w = Metrics.dpToPixel(getActivity(), 200);
    	int h = Metrics.dpToPixel(getActivity(), 100);
    	int pad = Metrics.dpToPixel(getActivity(), 10);


		for(final PlanInfo p : planInfos) {
			TextView textView = new TextView(getActivity());
			textView.setBackgroundResource(R.drawable.roundrect_blue);
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			textView.setText(p.Name);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The slide started here calls `loadItems` only in its end callback, which
					// runs on a later frame. `selectedPlan` is therefore set before the items
					// request reads it.
					uiShowContent();
					textPlanTitle.setText(p.Name);
					selectedPlan = p;
				}
			});
			// The frame adds the padding around each fixed-size tile, so tiles keep a gap between
			// them whatever the container's layout does.
			FrameLayout frame = new FrameLayout(getActivity());
			frame.setPadding(pad, pad, pad, pad);
			frame.addView(textView, w, h);
			group.addView(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
    }
    
    /**
     * The item panel starts one of its own widths to the right (fromX 1) and slides to 0, while
     * the tiles slide from 0 to one width left (toX -1). Both take 300 ms.
     */
    void uiShowContent() {
    	groupContent.setVisibility(View.VISIBLE);
    	groupTypes.setVisibility(View.VISIBLE);
        Animation anim_in = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0,
        		TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        anim_in.setDuration(300);
        // With fill-before, the panel is drawn at its off-screen start position until the
        // animation begins, instead of showing for a moment in its final place.
        anim_in.setFillBefore(true);
        groupContent.setAnimation(anim_in);
        Animation anim_out = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
        		TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The previous plan's items are dropped as the slide starts, so they never show
				// under the new plan's title.
				clearItems();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				groupTypes.setVisibility(View.GONE);
				// The tiles are hidden only after they have slid out, and the items are fetched
				// only after that.
				loadItems();
			}
		});
        anim_out.setDuration(300);
        groupTypes.setAnimation(anim_out);
        groupTypes.animate();
        groupContent.animate();
    }
    
    /**
     * The reverse slide: the tiles come in from one width left and the item panel leaves to the
     * right. The panel is hidden when its slide ends, and its items are left in place.
     */
    void uiShowCategories() {
    	groupContent.setVisibility(View.VISIBLE);
    	groupTypes.setVisibility(View.VISIBLE);
        Animation anim_in = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0,
        		TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        anim_in.setDuration(300);
        anim_in.setFillBefore(true);
        groupTypes.setAnimation(anim_in);
        Animation anim_out = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
        		TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				groupContent.setVisibility(View.GONE);
			}
		});
        anim_out.setDuration(300);
        groupContent.setAnimation(anim_out);
        groupTypes.animate();
        groupContent.animate();
    }
    
    void clearItems() {
    	// Nulling rather than clearing the list also drops the reference to the adapter's old
    	// data, and `getCount` then reports 0.
    	planItems = null;
    	listAdapter.notifyDataSetChanged();
    }
    
    void loadItems() {
    	listPlans.setVisibility(View.GONE);
    	progressLoadingItem.setVisibility(View.VISIBLE);
    	// The plan ID falls back to 0 when no plan is chosen, and the keyword text is sent exactly
    	// as typed.
    	PlanInfo.listItems(Account.getCurrentAccount().CompanyID, selectedPlan != null ? selectedPlan.ID : 0, editKeywords.getText().toString(), new ResultCallback<List<PlanInfo.Item>>() {
			
			@Override
			public void onResult(Boolean succeed, String message, List<PlanInfo.Item> data) {
				listPlans.setVisibility(View.VISIBLE);
		    	progressLoadingItem.setVisibility(View.GONE);
		    	// The result is stored whatever `succeed` says, so a failed request with null data
		    	// leaves the list empty.
		    	planItems = data;
		    	listAdapter.notifyDataSetChanged();
			}
		});
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Page start and end are paired in `onResume` and `onPause` under the class name, so
    	// analytics time only the periods when the dialog is visible.
    	MobclickAgent.onPageStart(getClass().getName());
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd(getClass().getName());
    }
}
