package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * One part of an order (an address, the time, the bill...). A part shows itself as a card of the
 * new order (Mode.Card) or as a group row of an existing order (Mode.Group); both views are made
 * from getGroupLayoutId().
 */
public abstract class OrderPart
{
    public enum Mode
    {
        Card, Group
    }

    public interface ClickListener
    {
        void onClick();
    }

    protected Context mContext;

    protected Order mOrder;

    /**
     * Parts start as cards of a new order; fromJSON switches them all to Group.
     */
    protected Mode mMode = Mode.Card;

    protected View mCardView;

    /**
     * Both views share the fields below, so they point at whichever view was made last, and
     * updateView only changes that one.
     */
    protected View mGroupView;

    private ImageView mGroupIcon;

    private TextView mGroupHeader;

    private TextView mGroupSummary;

    public OrderPart(Context context, Order order)
    {
        mContext = context;
        mOrder = order;
    }

    protected abstract String getTitle();

    public abstract boolean isVisible();

    /**
     * 0 means the part has no icon.
     */
    protected abstract int getImageResource();

    public boolean hasSummary()
    {
        return false;
    }

    public boolean hasValue()
    {
        return true;
    }

    /**
     * Binds the icon, the header (getTitle()) and the summary (toString()) of the view just made.
     */
    protected void setupView(View view)
    {
        mGroupIcon = (ImageView) view.findViewById(R.id.groupIcon);
        mGroupHeader = (TextView) view.findViewById(R.id.groupHeader);
        mGroupSummary = (TextView) view.findViewById(R.id.groupSummary);

        if (mGroupIcon != null)
        {
            int imageResource = getImageResource();
            // A part without an icon hides the ImageView instead of leaving an empty slot.
            ViewUtils.setViewVisible(mGroupIcon, imageResource != 0);
            if (imageResource != 0)
                mGroupIcon.setImageResource(imageResource);
        }

        updateView();
    }

    /**
     * Re-binds the texts of the view made last.
     */
    public void updateView()
    {
        if (mGroupHeader != null)
            mGroupHeader.setText(getTitle());

        if (mGroupSummary != null)
        {
            // The summary text is set even when it is hidden.
            ViewUtils.setViewVisible(mGroupSummary, hasSummary());
            mGroupSummary.setText(toString());
        }
    }

    protected int getGroupLayoutId()
    {
        return R.layout.group_item;
    }

    public View getCardView()
    {
        mCardView = makeView();
        return mCardView;
    }

    public View getGroupView()
    {
        mGroupView = makeView();
        return mGroupView;
    }

    private View makeView()
    {
        // With a null parent, the layout_ attributes on the layout's root are not applied until
        // the view is added to a parent.
        View view = LayoutInflater.from(mContext).inflate(getGroupLayoutId(), null);
        setupView(view);
        return view;
    }

    public ImageView getGroupIcon()
    {
        return mGroupIcon;
    }

    public TextView getGroupHeader()
    {
        return mGroupHeader;
    }

    public TextView getGroupSummary()
    {
        return mGroupSummary;
    }

    /**
     * The action of a tap on a part in Group mode; no part has one of its own, so it is null.
     */
    public ClickListener getClickListener()
    {
        return null;
    }

    /**
     * Only stores the mode; views already made change only on the next updateView or makeView.
     */
    public void setMode(Mode mode)
    {
        mMode = mode;
    }
}
