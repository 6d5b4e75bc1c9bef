/*
 * Feeds an expandable list with the districts of one station: each group shows a district's name
 * and has exactly one child view gathering its description, phone numbers, email, visiting and
 * phone opening hours, closing dates and services. Every lookup asks the StationStore for a fresh
 * district cursor for stationId, moves it to the group position, reads and closes it again, so no
 * cursor outlives a call. Details held in child tables are found by the district's rowId through
 * StationStore.queryByParentRowId, and getChildView combines all these reads before filling a
 * recycled or newly inflated view.
 */
package dk.dalvidex.borgerapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.api.StationStore;
import dk.dalvidex.borgerapp.utils.AppUtils;

public final class PoliceStationAdapter extends BaseExpandableListAdapter {

    /**
     * Source of the district cursors and of the transactions whose tables hold the per-district
     * detail rows.
     */
    private StationStore stations;
    private Context context;
    /**
     * Station whose districts are listed; fixed for the adapter's lifetime and passed to every
     * getDistricts call.
     */
    private long stationId;

    public PoliceStationAdapter(final Context context, final StationStore stationStore, final long stationId) {
        this.context = context;
        this.stations = stationStore;
        this.stationId = stationId;
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {

        // childPosition is not used because each group has a single child; the text comes from the
        // Beskrivelse column at the group's row, or "" when the cursor reports no row there.
        final StationStore.DistrictCursor item = this.stations.getDistricts(this.stationId);

        item.position = groupPosition;
        final String result = item.hasNext() ? item.view.getString(item.view.getColumnIndex("Beskrivelse"), item.position) : "";

        // Closed before returning because a new cursor is opened on every call.
        item.close();

        return result;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // With one child per group this is 0 for every group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             final boolean isLastChild, final View convertView, final ViewGroup parent) {

        final String description = (String) getChild(groupPosition, childPosition);
        // Starts with the label and a space. The phone view below is shown only when a number
        // follows it.
        final String phoneLabel = this.context.getString(R.string.police_station_phone) + " ";
        String allPhones = phoneLabel;

        // A separate cursor from the one getChild used; it is closed below once the phone numbers
        // are read.
        StationStore.DistrictCursor district = this.stations.getDistricts(this.stationId);

        district.position = groupPosition;

        if (district.hasNext()) {
            // Rows in the phone table carry this rowId as their parent, which ties them to this
            // district.
            long rowId = district.getRowId();

            final StationStore store = this.stations;
            // Uses readTransaction when it is set, otherwise writeTransaction. Only child rows of this
            // district's rowId are read.
            StationStore.StationRowView phones = store.new StationRowView(StationStore.queryByParentRowId(store.readTransaction != null
                    ? store.readTransaction.getTable("Stationer_Afdelinger_Telefoner")
                    : store.writeTransaction.getTable("Stationer_Afdelinger_Telefoner"), rowId));
            // Empty before the first kept number and "/" afterwards, so two kept numbers follow
            // the label as 114/1234 5678.
            String joiner = "";
            while (phones.position < phones.view.size()) {
                String phone = phones.view.getString(phones.view.getColumnIndex("Telefoner"), phones.position).trim();
                if (phone.trim().length() > 0) {
                    // Three-character numbers are kept whole and longer ones get a space after the
                    // fourth character, e.g. "12345678" becomes "1234 5678"; one- or two-character
                    // values are skipped.
                    if (phone.trim().length() == 3) {
                        allPhones += joiner + phone;
                        joiner = "/";
                    } else if (phone.length() > 3) {
                        allPhones += joiner + phone.substring(0, 4) + " " + phone.substring(4);
                        joiner = "/";
                    }
                }
                // Moves to the next phone row; the loop ends when position reaches the view's
                // size.
                phones.position += 1L;
            }
            // The phone view is closed and dropped once all its rows are read.
            phones.view.close();
            phones.view = null;
        }

        district.close();

        // A second cursor is opened for the email because the first was closed above; the email is
        // "" when no row is at the position.
        district = this.stations.getDistricts(this.stationId);

        district.position = groupPosition;
        final String email = district.hasNext() ? district.view.getString(district.view.getColumnIndex("Email"), district.position) : "";
        district.close();

        // Contact
        final String[] openingHours = (String[]) getContactInfo(groupPosition);

        // Phone
        final String[] phoneOpeningHours = (String[]) getPhoneOpeningHours(groupPosition);

        //closingDates
        final String closingDates = (String) getClosingDates(groupPosition);

        //services
        final String services = (String) getServices(groupPosition);

        // convertView may be a view recycled from another district, so every field below gets both
        // its text and an explicit visibility to clear what was shown before.
        View view = convertView;

        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated only when there is nothing to reuse.
            view = layoutInflater.inflate(R.layout.activity_policestation_list_item_subarea, null);
        }

        // Description
        final TextView descriptionTextView = view
                .findViewById(R.id.police_station_subarea_description);

        // PhoneNumber
        final TextView phoneTextView = view
                .findViewById(R.id.police_station_subarea_phonenumber);

        // Email
        final TextView emailTextView = view
                .findViewById(R.id.police_station_subarea_email);

        // Opening hours
        final TextView openinghoursTitle = view.findViewById(R.id.police_station_subarea_openinghours_title);
        final TextView openingHoursPersonalTextView = view
                .findViewById(R.id.police_station_subarea_openinghours_personal);
        final TextView openingDayPersonalTextView = view
                .findViewById(R.id.police_station_subarea_openingdays_personal);
        final TextView openingTypePersonalTextView = view
                .findViewById(R.id.police_station_subarea_openinghours_type_personal);

        final TextView openingHoursPhoneTextView = view
                .findViewById(R.id.police_station_subarea_openinghours_phone);
        final TextView openingDayPhoneTextView = view
                .findViewById(R.id.police_station_subarea_openingdays_phone);
        final TextView openingTypePhoneTextView = view
                .findViewById(R.id.police_station_subarea_openinghours_type_phone);

        // Closing dates
        final TextView closingDatesTextView = view
                .findViewById(R.id.police_station_subarea_closinghours);
        final TextView closingDatesTextTextView = view
                .findViewById(R.id.police_station_subarea_closinghours_title);

        // Services
        final TextView servicesTextView = view
                .findViewById(R.id.police_station_subarea_services);


        // Slide1    HIDE/SHOW logic
        // Description
        if (description.length() > 0) {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }

        // PhoneNumbers
        if (allPhones.length() > phoneLabel.length()) {
            phoneTextView.setText(allPhones);
            phoneTextView.setVisibility(View.VISIBLE);
        } else {
            phoneTextView.setVisibility(View.GONE);
        }

        // Email
        if (email.length() > 0) {
            // Shows the email after the localized email label.
            emailTextView.setText(this.context.getString(R.string.police_station_email) + email);
            emailTextView.setVisibility(View.VISIBLE);
        } else {
            emailTextView.setVisibility(View.GONE);
        }

        // OpeningHours
        openinghoursTitle.setVisibility(View.GONE);

        // Index 0 holds the day lines and index 1 the matching hour lines built by
        // readOpeningHours.
        if (openingHours[0].length() > 0) {
            openingDayPersonalTextView.setText(openingHours[0]);
            openingDayPersonalTextView.setVisibility(View.VISIBLE);
            openingTypePersonalTextView.setVisibility(View.VISIBLE);
            openinghoursTitle.setVisibility(View.VISIBLE);
        } else {
            openingDayPersonalTextView.setVisibility(View.GONE);
            openingTypePersonalTextView.setVisibility(View.GONE);
        }

        // This block runs after the days block, so the personal type label ends visible only when
        // the hours text is not empty; days "x" with hours "" leaves it hidden.
        if (openingHours[1].length() > 0) {
            openingHoursPersonalTextView.setText(openingHours[1]);
            openingHoursPersonalTextView.setVisibility(View.VISIBLE);
            openingTypePersonalTextView.setVisibility(View.VISIBLE);
            openinghoursTitle.setVisibility(View.VISIBLE);
        } else {
            openingHoursPersonalTextView.setVisibility(View.GONE);
            openingTypePersonalTextView.setVisibility(View.GONE);
        }

        if (phoneOpeningHours[0].length() > 0) {
            openingDayPhoneTextView.setText(phoneOpeningHours[0]);
            openingDayPhoneTextView.setVisibility(View.VISIBLE);
            openingTypePhoneTextView.setVisibility(View.VISIBLE);
            openinghoursTitle.setVisibility(View.VISIBLE);
        } else {
            openingDayPhoneTextView.setVisibility(View.GONE);
            openingTypePhoneTextView.setVisibility(View.GONE);
        }

        // Same order rule as for visiting hours: the phone type label's final state follows the
        // phone hours text.
        if (phoneOpeningHours[1].length() > 0) {
            openingHoursPhoneTextView.setText(phoneOpeningHours[1]);
            openingHoursPhoneTextView.setVisibility(View.VISIBLE);
            openingTypePhoneTextView.setVisibility(View.VISIBLE);
            openinghoursTitle.setVisibility(View.VISIBLE);
        } else {
            openingHoursPhoneTextView.setVisibility(View.GONE);
            openingTypePhoneTextView.setVisibility(View.GONE);
        }

        // ClosingDates
        if (closingDates.length() > 0) {
            closingDatesTextView.setText(closingDates.toString());
            closingDatesTextView.setVisibility(View.VISIBLE);
            closingDatesTextTextView.setVisibility(View.VISIBLE);
        } else {
            closingDatesTextView.setVisibility(View.GONE);
            closingDatesTextTextView.setVisibility(View.GONE);
        }

        // Services
        if (services.length() > 0) {
            servicesTextView.setText(services);
            servicesTextView.setVisibility(View.VISIBLE);
        } else {
            servicesTextView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        // Defines how many slides within that [ Beskrivelser, Telefoner, Emails..]
        return 1;
    }

    @Override
    public Object getGroup(final int groupPosition) {

        StationStore.DistrictCursor district = this.stations.getDistricts(this.stationId);

        district.position = groupPosition;

        // The header is the district's Navn column, or "" when the cursor has no row at that
        // position.
        Object navneString = district.hasNext() ? district.view.getString(district.view.getColumnIndex("Navn"), district.position) : "";

        district.close();

        return navneString;
    }

    @Override
    public int getGroupCount() {
        StationStore.DistrictCursor district = this.stations.getDistricts(this.stationId);

        // The group count is the size of the district view for this station.
        final int districtCount = (int) district.view.size();

        district.close();

        return districtCount;
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Positions double as ids, matching hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             final View convertView, final ViewGroup parent) {
        final String headerTitle = (String) getGroup(groupPosition);
        View view = convertView;

        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = layoutInflater.inflate(R.layout.activity_policestation_list_header, null);

        }

        final TextView headerTextView = view.findViewById(R.id.lblListHeader);
        // Bold is set on every bind, so recycled header views keep the same style.
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setText(headerTitle);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    /**
     * Returns the visiting-hours pair for "Henvendelse" rows, or null when the district cursor has
     * no row at groupPosition.
     */
    private Object getContactInfo(int groupPosition) {

        final String type = "Henvendelse";
        String[] contact = null;

        StationStore.DistrictCursor district = this.stations.getDistricts(this.stationId);

        district.position = groupPosition;

        if (district.hasNext()) {
            long rowId = district.getRowId();
            // Passing the district's rowId limits the read to this district's opening-time rows.
            contact = readOpeningHours(rowId, type);
        }
        district.close();
        return contact;
    }

    /**
     * Collects every service of the district, one per line; "" when the district has no row or no
     * services.
     */
    private Object getServices(int groupPosition) {

        String cumulativeServices = "";

        StationStore.DistrictCursor district = this.stations.getDistricts(this.stationId);

        district.position = groupPosition;

        if (district.hasNext()) {
            long rowId = district.getRowId();

            final StationStore store = this.stations;
            StationStore.PositionedView services = store.new PositionedView(StationStore.queryByParentRowId(store.readTransaction != null
                    ? store.readTransaction.getTable("Stationer_Afdelinger_Services")
                    : store.writeTransaction.getTable("Stationer_Afdelinger_Services"), rowId));
            String joiner = "";
            while (services.position < services.view.size()) {
                // The newline joiner gives "A\nB" for services A and B, with no trailing newline.
                cumulativeServices += joiner + services.view.getString(services.view.getColumnIndex("Services"), services.position);
                joiner = "\n";
                services.position += 1L;
            }
            services.view.close();
            services.view = null;
        }

        district.close();

        return cumulativeServices;

    }

    // Returns the days and the hours of the opening times of the given type, one line per entry
    private String[] readOpeningHours(final long rowId, final String type) {
        String cumulativeDays = "", cumulativeHours = "";

        final StationStore store = this.stations;
        // Reads the opening-time rows whose parent is rowId, taking the table from readTransaction
        // when set, as elsewhere in this class.
        final StationStore.GroupRowView times = store.new GroupRowView(StationStore.queryByParentRowId(store.readTransaction != null
                ? store.readTransaction.getTable("Stationer_Afdelinger_Aabningstider")
                : store.writeTransaction.getTable("Stationer_Afdelinger_Aabningstider"), rowId));

        while (times.position < times.view.size()) {
            // Rows of other types are skipped; the type match ignores case.
            if (times.view.getString(times.view.getColumnIndex("type"), times.position).equalsIgnoreCase(type)) {
                final String days = AppUtils.formatWeekdays(context, times.view.getString(times.view.getColumnIndex("Ugedage"), times.position));

                // Drops the last character of the formatted weekday text and ends the entry with a
                // newline.
                cumulativeDays += days.substring(0, days.length() - 1) + "\n";

                final String from = times.view.getString(times.view.getColumnIndex("TidspunktFra"), times.position);
                final String to = times.view.getString(times.view.getColumnIndex("TidspunktTil"), times.position);

                // From and to are joined as e.g. "08:00-16:00". A range counted as all day shows the
                // 24/7 text instead.
                if (AppUtils.isAllDayRange(from + "-" + to)) {
                    cumulativeHours += this.context.getString(R.string.police_station_247);
                } else {
                    cumulativeHours += from + "-" + to;
                }

                // Every matched row adds exactly one line to both strings, so line n of the days
                // lines up with line n of the hours; two matching rows give two lines in each.
                cumulativeHours += "\n";
            }
            times.position += 1L;
        }

        times.view.close();
        times.view = null;

        // Both strings are "" when no row has the requested type.
        return new String[]{cumulativeDays, cumulativeHours};
    }

    /**
     * Same lookup as getContactInfo for "Telefonisk" rows; null when the cursor has no row at
     * groupPosition.
     */
    private Object getPhoneOpeningHours(int groupPosition) {

        final String type = "Telefonisk";
        String[] contact = null;

        StationStore.DistrictCursor district = this.stations.getDistricts(this.stationId);

        district.position = groupPosition;

        if (district.hasNext()) {
            long rowId = district.getRowId();
            contact = readOpeningHours(rowId, type);
        }
        district.close();
        return contact;
    }

    /**
     * Lists the district's closing dates separated by ", "; "" when there are none.
     */
    private Object getClosingDates(int groupPosition) {

        String cumulativeDates = "";

        StationStore.DistrictCursor district = this.stations.getDistricts(this.stationId);

        district.position = groupPosition;

        if (district.hasNext()) {
            long rowId = district.getRowId();

            final StationStore store = this.stations;
            StationStore.ParentRowView closingDates = store.new ParentRowView(StationStore.queryByParentRowId(store.readTransaction != null
                    ? store.readTransaction.getTable("Stationer_Afdelinger_LukkeDatoer")
                    : store.writeTransaction.getTable("Stationer_Afdelinger_LukkeDatoer"), rowId));
            String joiner = "";

            while (closingDates.position < closingDates.view.size()) {
                // Only the first ten characters of each stored value are kept.
                cumulativeDates += joiner + closingDates.view.getString(closingDates.view.getColumnIndex("LukkeDatoer"), closingDates.position).substring(0, 10);
                joiner = ", ";
                closingDates.position += 1L;
            }
            closingDates.view.close();
            closingDates.view = null;
        }
        district.close();
        return cumulativeDates;
    }
}
