/*
 * Dialog fragment that edits the crew part of an order, with radio buttons for the car groups,
 * check boxes for the requirements in mRequirementsLayout, and a bonus check box. Each change is
 * written to the order's OrderedCrewInfo as it happens, and the active requirements are recomputed
 * after every group or requirement change. When a group is already chosen, its requirements
 * replace the full list before the dialog shows.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;

/**
 * Chooses the car group, the requirements of that group and the bonus use; every choice goes to
 * the order at once, OK shows it in the card.
 */
public class CrewInfoEditor extends DialogFragment {
    private Order mOrder;
    /**
     * Holds the requirement boxes; showRequirements rebuilds its content each time a list is
     * shown.
     */
    private LinearLayout mRequirementsLayout;

    public CrewInfoEditor(Order order) {
        super();
        mOrder = order;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final OrderedCrewInfo crewInfo = mOrder.getCrewInfo();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_crew_info_editor, null);
        RadioGroup groupsView = (RadioGroup) view.findViewById(R.id.crewGroups);
        mRequirementsLayout = (LinearLayout) view.findViewById(R.id.requirementsLayout);

        // Without groups the requirements are chosen from the full list.
        showRequirements(crewInfo.getAllRequirements());
        for (final CrewCache.CrewGroup group : crewInfo.getCrewGroups()) {
            RadioButton groupButton = new RadioButton(getActivity());
            groupButton.setText(group.getName());
            groupsView.addView(groupButton);
            // The null check comes first because comparing the Integer with the int id unboxes it.
            if (crewInfo.getCurrentCrewGroupId() != null && crewInfo.getCurrentCrewGroupId() == group.getId()) {
                groupButton.setChecked(true);
                // The checked group's own requirements replace the full list that was shown above.
                showRequirements(group.getRequirements());
            }
            groupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    crewInfo.setCurrentGroupId(group.getId());
                    // The active requirements are recomputed after the group changes and before
                    // the group's boxes are drawn.
                    crewInfo.updateActiveRequirements();
                    showRequirements(group.getRequirements());
                }
            });
        }

        CheckBox useBonusCheck = (CheckBox) view.findViewById(R.id.useBonusCheck);
        // The box is hidden when there is no bonus, and its initial state comes from CrewCache.
        ViewUtils.setViewVisible(useBonusCheck, CrewCache.instance(getActivity()).hasBonus());
        useBonusCheck.setChecked(CrewCache.instance(getActivity()).useBonus());
        useBonusCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                crewInfo.setUseBonus(isChecked);
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.crewInfoTitle)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only redraws the crew card. The dialog has no cancel button, and the
                        // choices are already stored.
                        crewInfo.updateView();
                    }
                })
                .create();
    }

    private void showRequirements(List<CrewCache.Requirement> requirements) {
        final OrderedCrewInfo crewInfo = mOrder.getCrewInfo();
        // Clearing first means only one list of boxes is shown at a time when the group changes.
        mRequirementsLayout.removeAllViews();
        for (final CrewCache.Requirement requirement : requirements) {
            CheckBox requirementCheck = new CheckBox(getActivity());
            requirementCheck.setText(requirement.getName());
            // The checked state lives in each Requirement, so a box keeps its state when the list
            // is redrawn.
            requirementCheck.setChecked(requirement.isChecked());
            requirementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    requirement.setChecked(isChecked);
                    // Each tick updates the requirement first and then the order's active list.
                    crewInfo.updateActiveRequirements();
                }
            });
            mRequirementsLayout.addView(requirementCheck);
        }
    }
}
