/*
 * Shows on/off switches for the settings of the current convention, read from a map of integer
 * values keyed by string. The constructor asks ConventionRules which convention the map describes
 * and builds a fixed list of descriptors for it. Each descriptor starts true when its map entry
 * equals 1. getView binds each row's title and two buttons. A tap sets the descriptor's value,
 * tells the listener, then refreshes which button is selected; this class never writes the map
 * back.
 */
package app.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.bravevan.preference.R;
import ru.bravevan.preference.model.ConventionSwitchDescriptor;

import app.game.ConventionRules;

public class ConventionAdapter implements ListAdapter {
    public OnConventionChangeListener listener;

    /**
     * Keyed by ConventionParam.toString(). Every key a descriptor list reads must be present,
     * since a missing entry unboxes null in the comparison with 1 and throws.
     */
    private HashMap<String,Integer> conventionValues;
    private List<ConventionSwitchDescriptor> descriptors;

    public ConventionAdapter(HashMap<String,Integer> conventionValues) {
        this.conventionValues = conventionValues;
        this.descriptors = this.buildDescriptors();
    }

    /**
     * Convention types with no case here get an empty list, so the adapter shows no rows.
     */
    private List<ConventionSwitchDescriptor> buildDescriptors() {
        ConventionRules.ConventionType type = ConventionRules.conventionFromMap(this.conventionValues);
        switch (type) {
            case ConventionRostov: return rostovDescriptors();
            case ConventionPiter: return piterDescriptors();
            case ConventionSochi: return sochiDescriptors();
        }
        return new ArrayList<>();
    }

    private List<ConventionSwitchDescriptor> piterDescriptors() {
        return Arrays.asList(new ConventionSwitchDescriptor[]{
                new ConventionSwitchDescriptor(ConventionRules.ConventionType.ConventionPiter, EXIT_PARAM, conventionValues.get(EXIT_PARAM.toString()) == 1),
                new ConventionSwitchDescriptor(ConventionRules.ConventionType.ConventionPiter, PRICE_PARAM, conventionValues.get(PRICE_PARAM.toString()) == 1),
		});
    }

    /**
     * Sochi offers the same exit and price switches as Piter, plus the unvisited and half-vist
     * switches.
     */
    private List<ConventionSwitchDescriptor> sochiDescriptors() {
        return Arrays.asList(new ConventionSwitchDescriptor[]{
                new ConventionSwitchDescriptor(ConventionRules.ConventionType.ConventionSochi, EXIT_PARAM, conventionValues.get(EXIT_PARAM.toString()) == 1),
                new ConventionSwitchDescriptor(ConventionRules.ConventionType.ConventionSochi, PRICE_PARAM, conventionValues.get(PRICE_PARAM.toString()) == 1),
                new ConventionSwitchDescriptor(ConventionRules.ConventionType.ConventionSochi, UNVISITED_PARAM, conventionValues.get(UNVISITED_PARAM.toString()) == 1),
                new ConventionSwitchDescriptor(ConventionRules.ConventionType.ConventionSochi, HALF_VIST_PARAM, conventionValues.get(HALF_VIST_PARAM.toString()) == 1),
		});
    }

    @Override
    public int getCount() {
        return descriptors != null ? descriptors.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there are no descriptors instead of indexing into an empty list.
        return this.isEmpty() ? null : this.descriptors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Recycled rows keep their views but get fresh click listeners below, so each handler
        // captures the descriptor at the current position.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_convention_switch,parent, false);
        }

        final ConventionSwitchDescriptor descriptor = this.descriptors.get(position);

        TextView lbTitle = (TextView)view.findViewById(R.id.convention_item_title);
        lbTitle.setText(descriptor.getTitle());
        TextView btnTrue = (Button)view.findViewById(R.id.convention_item_btnTrue);
        // Clearing the transformation method shows the button titles as given, not altered by a
        // theme transformation such as all caps.
        btnTrue.setTransformationMethod(null);
        btnTrue.setText(descriptor.getTrueTitle());
        btnTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The descriptor is updated before the listener runs, so the listener sees the new
                // value.
                descriptor.setValue(true);
                if (listener != null) {
                    listener.onConventionChanged(descriptor);
                }
                // v.getParent() must be the container that holds both buttons, because
                // updateButtons finds them by id inside it.
                updateButtons((View)v.getParent(), descriptor);
            }
        });
        TextView btnFalse = (Button)view.findViewById(R.id.convention_item_btnFalse);
        btnFalse.setTransformationMethod(null);
        btnFalse.setText(descriptor.getFalseTitle());
        btnFalse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptor.setValue(false);
                if (listener != null) {
                    listener.onConventionChanged(descriptor);
                }
                updateButtons((View)v.getParent(), descriptor);
            }
        });
        // Setting the selected state on bind makes a reused row show this descriptor's value
        // rather than the previous one's.
        updateButtons(view, descriptor);

        return view;
    }

    /**
     * Exactly one of the two buttons ends up selected, matching the descriptor's boolean.
     */
    private void updateButtons(View view, ConventionSwitchDescriptor descriptor) {
        Button btnTrue = (Button)view.findViewById(R.id.convention_item_btnTrue);
        Button btnFalse = (Button)view.findViewById(R.id.convention_item_btnFalse);

        boolean value = descriptor.getValue();
        btnTrue.setSelected(value);
        btnFalse.setSelected(!value);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return this.getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) { }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) { }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public interface OnConventionChangeListener {
        void onConventionChanged(ConventionSwitchDescriptor descriptor);
    }

    /**
     * Instance field initialisers run before the constructor body, even though these fields are
     * declared after it, so buildDescriptors can already use them.
     */
    private ConventionRules.ConventionParam PRICE_PARAM = ConventionRules.ConventionParam.CPProgressPassesPrice;
    private ConventionRules.ConventionParam EXIT_PARAM = ConventionRules.ConventionParam.CPProgressPassesExit;
    private ConventionRules.ConventionParam UNVISITED_PARAM = ConventionRules.ConventionParam.CPExitPassesByUnvisted;
    private ConventionRules.ConventionParam HALF_VIST_PARAM = ConventionRules.ConventionParam.CPHalfResponsibleVist;

    /**
     * Rostov has a single switch, for CPPrikupBonus.
     */
    private List<ConventionSwitchDescriptor> rostovDescriptors() {
        return Arrays.asList(new ConventionSwitchDescriptor[]{
            new ConventionSwitchDescriptor(ConventionRules.ConventionType.ConventionRostov, ConventionRules.ConventionParam.CPPrikupBonus, conventionValues.get(ConventionRules.ConventionParam.CPPrikupBonus.toString()) == 1),
		});
    }

}
