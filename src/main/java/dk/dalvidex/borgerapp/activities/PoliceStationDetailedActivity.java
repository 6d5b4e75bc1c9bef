/*
 * Shows one station's details for a row id passed as the "RowId" extra by start. onCreate opens a
 * StationStore read session and reads the station row into text views. It then reads the child
 * tables for phone numbers, services, opening hours (via getOpeningHours), close dates and
 * districts, adding inflated call and email rows and closing each view after its loop. The store
 * stays open for the district list's adapter and is closed in onDestroy. The expandable list is
 * sized by hand to the measured height of its rows, and a layout listener scrolls the page back to
 * the top.
 */
package dk.dalvidex.borgerapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.adapter.PoliceStationAdapter;
import dk.dalvidex.borgerapp.api.StationStore;
import dk.dalvidex.borgerapp.utils.AppUtils;

public class PoliceStationDetailedActivity extends BaseActivity {

	private ExpandableListView subareaList;

	private PoliceStationAdapter adapter;
	private StationStore stationStore;
	/**
	 * Station row id; every child-table query uses it as the parent row id.
	 */
	private long rowId;
	/**
	 * Stays true until the layout listener has seen the scroll view at the top once.
	 */
	private boolean autoScroll = true;
	
	/**
	 * Sets the list's height to the summed measured height of the rows in its flat adapter, plus
	 * the dividers between them, plus 40 px; for 3 rows of 48 px and a 1 px divider that is 144 +
	 * 2 + 40 = 186.
	 */
	private static void setListViewHeight(ListView listView) {
		int height = 0;
		ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            v.measure(0,0);
            height += v.getMeasuredHeight();
        }        
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + (listView.getDividerHeight() * (adapter.getCount() - 1)) + 40;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
	
	/**
	 * All opening hours of specific type.
	 * 
	 * @param type the type
	 * 
	 * @return all opening hours of the type formatted in the format [ days, hours ]
	 */
	private String[] getOpeningHours(String type) {
		
		String days = "";
		String hours = "";
		
		// Only rows whose "type" matches ignoring case contribute, each adding one line to days
		// and one to hours, so line n of both strings describes the same row; an empty days string
		// means no row matched.
		StationStore.SearchRowView searchView = stationStore.new SearchRowView(StationStore.queryByParentRowId(stationStore.getTable("Stationer_Aabningstider"), rowId));
		while(searchView.hasNext()) {
			if(searchView.get("type").equalsIgnoreCase(type)) {
				String weekdays = AppUtils.formatWeekdays(this, searchView.get("Ugedage"));
				// The last character of the formatted weekdays is dropped before the line break is
				// added.
				days += weekdays.substring(0, weekdays.length()-1) + "\n";
				
				String open = searchView.get("TidspunktFra");
				String close = searchView.get("TidspunktTil");
				
				// A range that isAllDayRange accepts is shown as the 24/7 text instead of
				// "open-close".
				if(AppUtils.isAllDayRange(open + "-" + close)) {
					hours += this.getString(R.string.police_station_247);
				}
				else {
					hours += open + "-" + close; 	
				}
				
				hours += "\n";  
			}
			// next must run for matching and non-matching rows alike, or the loop would not
			// advance.
			searchView.next();
		}
		searchView.close();
		
		return new String[] { days, hours };
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.title_stations_txt);

		setContentView(R.layout.activity_policestation_detailed);

		Intent intent = getIntent();
		// A missing extra yields row id 0, which the queries below then use.
		rowId = intent.getLongExtra("RowId", 0);

		stationStore = new StationStore(this);
		// The read session stays open for the activity's whole life because the district adapter
		// reads from the store later; onDestroy closes it.
		stationStore.beginRead();

		subareaList = findViewById(R.id.police_station_lvExp_subarea);

		TextView name = findViewById(R.id.police_stations_detailed_header);
		TextView address = findViewById(R.id.police_station_detailed_streetname);
		TextView city = findViewById(R.id.police_station_detailed_zip);
		TextView number = findViewById(R.id.police_station_detailed_phonenumber);
		TextView openingHoursTypePhone = findViewById(R.id.police_station_detailed_openinghours_type_phone);
		TextView openingHoursPhone = findViewById(R.id.police_station_detailed_openinghours_phone);
		TextView openingDaysPhone = findViewById(R.id.police_station_detailed_openingdays_phone);
		TextView openingHoursTypePersonal = findViewById(R.id.police_station_detailed_openinghours_type_personal);
		TextView openingHoursPersonal = findViewById(R.id.police_station_detailed_openinghours_personal);
		TextView openingDaysPersonal = findViewById(R.id.police_station_detailed_openingdays_personal);
		TextView closeDatesTitle = findViewById(R.id.police_station_detailed_closinghours_title);
		TextView closeDates = findViewById(R.id.police_station_detailed_closinghours);
		TextView services = findViewById(R.id.police_station_detailed_services);
		TextView listHeader = findViewById(R.id.police_station_detailed_listheader);

		// If no station row matches, the name, address, phone, email and services views keep their
		// layout defaults, but opening hours, close dates and districts are still queried.
		StationStore.StationCursor stationCursor = stationStore.new StationCursor(StationStore.queryByRowId(stationStore.getTable("Stationer"), rowId));
		if(stationCursor.hasNext()) {
			name.setText(stationCursor.getName());
			address.setText(stationCursor.getAddress());
			city.setText(stationCursor.getPostalCode() + " " + stationCursor.getCity());

			String fax = stationCursor.get("Stationsadresse_Fax");
			final String email = stationCursor.get("Stationsadresse_Email");


			StationStore.SearchRowView phoneView = stationStore.new SearchRowView(StationStore.queryByParentRowId(stationStore.getTable("Stationer_Stationsadresse_Telefoner"), rowId));
			while(phoneView.hasNext()) {
				String phone = phoneView.get("Stationsadresse_Telefoner").trim();

				// An empty number adds no row and a three-character one is shown unchanged. A
				// longer one gets a space after its fourth character ("12345678" becomes "1234
				// 5678"), and one of one or two characters becomes blank while its row is still
				// added.
				if(phone.trim().length() > 0) {
					// Three digit numbers are shown as they are
					if(phone.trim().length() != 3) {
						if(phone.length() > 3) {
							phone = phone.substring(0,4) +" "+phone.substring(4);
						}
						else {
							phone = "";
						}
					}
					LayoutInflater inflater = getLayoutInflater();
					final LinearLayout phoneLayout = (LinearLayout)inflater.inflate(R.layout.phone_line, null);
					final TextView phoneNumberText = phoneLayout.findViewById(R.id.phoneNumber);
					phoneNumberText.setText(phone);
					// The listener needs an effectively final copy because phone is reassigned
					// above.
					final String finPhone = phone;
					Button buttonCall = phoneLayout.findViewById(R.id.buttonPhonecall);
					buttonCall.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent dialIntent = new Intent(Intent.ACTION_VIEW);
							// The dial URI uses the displayed text, including the inserted space.
							dialIntent.setData(Uri.parse("tel:" + finPhone));
							startActivity(dialIntent);

						}
					});

					// Each number gets its own inflated row, appended to this container in query
					// order.
					LinearLayout llPhone = findViewById(R.id.police_stations_detailed_numberButtons);

					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					llPhone.addView(phoneLayout, layoutParams);

				}
				phoneView.next();
			}
			phoneView.close();

			// A non-empty fax number gets the same space after its fourth character and the fax
			// label in front; that string, or an empty one, is what the number view shows.
			if(fax.length() > 0) {
				fax = this.getString(R.string.police_station_fax) + fax.substring(0,4)+" "+fax.substring(4) + "\n";
			}
			else {
				fax = "";
			}

			// The email row with its mailto: button is added only for a non-empty address.
			if(email.length() > 0){
				LayoutInflater inflater = getLayoutInflater();
				final LinearLayout emailLayout = (LinearLayout)inflater.inflate(R.layout.email_line, null);
				final TextView emailText = emailLayout.findViewById(R.id.textViewEmail);
				emailText.setText(email);

				Button buttonEmail = emailLayout.findViewById(R.id.buttonEmail);

				buttonEmail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent emailIntent = new Intent(Intent.ACTION_VIEW);

						emailIntent.setData(Uri.parse("mailto:" + email ));

						startActivity(emailIntent);

					}
				});

				LinearLayout llEmail = findViewById(R.id.police_stations_detailed_emailButtons);

				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				llEmail.addView(emailLayout, layoutParams);

			}
			number.setText(fax);
			
			StationStore.SearchRowView serviceView = stationStore.new SearchRowView(StationStore.queryByParentRowId(stationStore.getTable("Stationer_Services"), rowId));
			String serviceText = "";
			String pre = "";
			// pre is empty for the first entry and a newline afterwards, so services are separated
			// by line breaks without a leading one.
			while(serviceView.hasNext()) {
				serviceText += pre + serviceView.get("Services");
				pre = "\n";
				serviceView.next();
			}
			serviceView.close();
			
			services.setText(serviceText + "\n");
		}
		stationCursor.close();

		subareaList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Resize the list to the height of all groups and of the children of the groups that are expanded after this click.
				ExpandableListAdapter listAdapter = parent.getExpandableListAdapter();
				// The clicked group has not toggled yet, so this counts the children of groups
				// that will be open afterwards: expanded groups other than the clicked one, plus
				// the clicked one if it is collapsed now. With three 50 px groups, 2 px dividers
				// and a collapsed clicked group of two 30 px children, the height is 150 + 60 + 4
				// = 214.
				int totalHeight = 0;
				// Rows are measured at most as wide as the list, so wrapped text gets its real
				// height.
				int width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST);
				for (int i = 0; i < listAdapter.getGroupCount(); i++) {
					View groupItem = listAdapter.getGroupView(i, false, null, parent);
					groupItem.measure(width, View.MeasureSpec.UNSPECIFIED);

					totalHeight += groupItem.getMeasuredHeight();
					if (((parent.isGroupExpanded(i)) && (i != groupPosition))
							|| (!parent.isGroupExpanded(i) && (i == groupPosition))) {
						for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
							View listItem = listAdapter.getChildView(i, j, false, null, parent);
							listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
							totalHeight += listItem.getMeasuredHeight();
						}
					}
				}
				ViewGroup.LayoutParams params = parent.getLayoutParams();
				int height = totalHeight + (parent.getDividerHeight() * (listAdapter.getGroupCount() - 1));
				// A total under 10 px is replaced by 200 px.
				if (height < 10)
					height = 200;
				params.height = height;
				parent.setLayoutParams(params);
				parent.requestLayout();
				// Returning false leaves the expand or collapse itself to the list's default
				// handling.
				return false;
			}
		});

		// Keeps one group open at a time: expanding a different group collapses the one expanded
		// before it, while re-expanding the same group collapses nothing.
		subareaList.setOnGroupExpandListener(new OnGroupExpandListener() {
			int lastExpanded = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				/* Collapse last expanded group. */
				if (groupPosition != lastExpanded)
					subareaList.collapseGroup(lastExpanded);
				this.lastExpanded = groupPosition;
			}
		});

		// "Telefonisk" rows fill the phone views and "Henvendelse" rows the personal ones; when a
		// type has no rows, only its type heading is hidden.
		String[] phoneOpeningHours = this.getOpeningHours("Telefonisk");
		String[] personOpeningHours = this.getOpeningHours("Henvendelse");

		if(phoneOpeningHours[0].length() > 0) {
			openingDaysPhone.setText(phoneOpeningHours[0]);
			openingHoursPhone.setText(phoneOpeningHours[1]);
		}
		else {
			openingHoursTypePhone.setVisibility(View.GONE);
		}

		if(personOpeningHours[0].length() > 0) {
			openingDaysPersonal.setText(personOpeningHours[0]);
			openingHoursPersonal.setText(personOpeningHours[1]);
		}
		else {
			openingHoursTypePersonal.setVisibility(View.GONE);
		}
		
		StationStore.SearchRowView closeDatesView = stationStore.new SearchRowView(StationStore.queryByParentRowId(stationStore.getTable("Stationer_LukkeDatoer"), rowId));
		String closeDatesText = "";
		String pre = "";
		while(closeDatesView.hasNext()) {
			// Only the first ten characters of each close date are kept, joined by ", ".
			closeDatesText += pre + closeDatesView.get("LukkeDatoer").substring(0, 10);
			pre = ", ";
			closeDatesView.next();
		}
		closeDatesView.close();
		
		// With no close dates only the title is hidden; the dates view simply stays empty.
		if(closeDatesText.length() > 0) {
			closeDates.setText(closeDatesText + "\n");
		}
		else {
			closeDatesTitle.setVisibility(View.GONE);
		}

		// The header, list and adapter are set up only when the station has at least one district.
		if(stationStore.getDistricts(rowId).hasNext()) {
			listHeader.setVisibility(View.VISIBLE);
			listHeader.setText("Afdelinger:");
			subareaList.setVisibility(View.VISIBLE);
			adapter = new PoliceStationAdapter(this, stationStore, rowId);
			subareaList.setAdapter(adapter);
			// Sizing comes after setAdapter because the measurement reads its rows from the
			// adapter.
			setListViewHeight(subareaList);
			final ScrollView scrollView = findViewById(R.id.police_stations_detailed);

			/*
			 * Force scroll to top if anything was moved "underneath" content.
			 */
			ViewTreeObserver vto = scrollView.getViewTreeObserver(); 
			// Global layout fires on every layout pass; the listener keeps calling fullScroll
			// until it sees scrollY at 0, then clears autoScroll and does nothing on later passes.
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
				public void onGlobalLayout() { 
					if(autoScroll) {
						scrollView.fullScroll(ScrollView.FOCUS_UP); 
						if(scrollView.getScrollY() == 0)
							autoScroll = false;
					}
				} 
			});
		}
		
		LinearLayout declaration = findViewById(R.id.police_station_declaration_container);
		// Tapping the declaration container opens a fixed web address through an ACTION_VIEW
		// intent.
		declaration.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.station-portal.example/da/borgerservice/Servicedeklarationer")));			
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes the store opened in onCreate; clearing the field keeps a second call from closing
		// it again.
		if(stationStore != null) {
			stationStore.close();
			stationStore = null;
		}
	}

	/**
	 * context must be an Activity because the forward slide is applied through a cast; the row id
	 * travels as the "RowId" extra that onCreate reads.
	 */
	public static void start(Context context, long rowId) {
		Intent intent = new Intent(context, PoliceStationDetailedActivity.class);
		intent.putExtra("RowId", rowId);
		context.startActivity(intent);
		overrideSlideTransition((Activity)context);		
	}
}
