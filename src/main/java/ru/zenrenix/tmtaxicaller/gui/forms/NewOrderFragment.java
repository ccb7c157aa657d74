/*
 * Hosts a new Order and shows its visible parts as cards in a LinearLayout. onCreate builds the
 * Order from the parent activity and onCreateView inflates the layout and calls
 * CrewCache.instance. setupView adds each visible part's card view to the layout, and refreshView
 * asks each visible part to update. setupView needs mOrderInfoLayout, so it must run after
 * onCreateView.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;

public class NewOrderFragment extends Fragment {

    private LinearLayout mOrderInfoLayout;
    private Activity mParentActivity = null;
    private Order mOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParentActivity = getActivity();
        mOrder = new Order(mParentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mOrderInfoLayout = (LinearLayout) inflater.inflate(R.layout.fragment_new_order, container, false);
        // Called for its effect on the shared crew cache; the returned instance is not kept.
        CrewCache.instance(mParentActivity);
        return mOrderInfoLayout;
    }

    public void refreshView() {
        for (int i = 0; i < mOrder.getPartCount(); i++) {
            OrderPart orderPart = mOrder.getPart(i);
            // Visibility is checked again here, so a part that became visible after setupView is
            // updated although it has no card.
            if (orderPart.isVisible()) {
                orderPart.updateView();
            }
        }
    }

    public void setupView() {
        for (int i = 0; i < mOrder.getPartCount(); i++) {
            OrderPart part = mOrder.getPart(i);
            if (part.isVisible()) {
                // Each call adds the cards again, so setupView is meant to run once per created
                // view.
                mOrderInfoLayout.addView(part.getCardView());
            }
        }
    }

    public Order getOrder() {
        return mOrder;
    }
}
