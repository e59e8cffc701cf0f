/*
 * List row for one purchasable Pro plan, wrapping an UpgradeToProItem. The plan's period picks the
 * text: ONE_YEAR shows the total price plus a monthly breakdown, ONE_MONTH shows the monthly
 * price, and any other period is shown as lifetime. The popular badge appears only for the yearly
 * plan, a flag set once in the constructor. onBindViewHolder passes the item to bind only when the
 * holder is a ProductViewHolder.
 */
package com.prirevia.wisuki.adapter_items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;

import java.util.Currency;
import java.util.Locale;

public class ProProductItem extends AdapterItem<ProProductItem.ProductViewHolder> {

    class ProductViewHolder extends RecyclerView.ViewHolder {

        private TextView popular;
        private TextView title;
        private TextView subtitle;

        ProductViewHolder(View view) {
            super(view);
            popular = view.findViewById(R.id.popular_pro_product);
            title = view.findViewById(R.id.pro_product_title);
            subtitle = view.findViewById(R.id.pro_product_subtitle);
        }

        public Locale getCurrentLocale(Context context){
            // Takes the first entry of the configuration's locale list, which is the user's top
            // preferred locale.
            return context.getResources().getConfiguration().getLocales().get(0);
        }

        private String monthlyFormat(float amount, Currency currency, Locale locale){
            // Example: amount 23.99 in EUR under a French locale gives 23.99/12 ≈ 1.999. That
            // prints as "2,00", then a space, the euro symbol and the per-month abbreviation.
            return String.format(locale, "%.2f %s", amount, currency.getSymbol(locale) + itemView.getContext().getString(R.string.Per_Month_Abbrev) );
        }

        private void bind(ProProductItem item) {
            UpgradeToProItem upgrade = item.getUpgradeToProItem();
            Context context = itemView.getContext();
            String titleStr = null;
            String subtitleStr = null;
            // Only the yearly branch sets a subtitle, so the subtitle stays hidden for monthly and
            // lifetime plans.
            if(upgrade.getPeriod() == ONE_YEAR){
                Locale locale = getCurrentLocale(itemView.getContext());
                titleStr = context.getString(R.string.One_Year) + " " + getTotalAmount(upgrade, locale);
                subtitleStr = getMonthlyAmount(upgrade, locale);
            }else if(upgrade.getPeriod() == ONE_MONTH){
                titleStr = context.getString(R.string.One_Month)+ " " + upgrade.getPrice();
            }else{
                titleStr = context.getString(R.string.WKIAP_Lifetime) + ": " + upgrade.getPrice();
            }
            popular.setVisibility(item.popular? View.VISIBLE : View.GONE);
            if(subtitleStr != null){
                subtitle.setText(subtitleStr);
                subtitle.setVisibility(View.VISIBLE);
            }else{
                subtitle.setVisibility(View.GONE);
            }
            title.setText(titleStr);
        }

        private String getTotalAmount(UpgradeToProItem upgrade, Locale locale){
            return String.format(locale, "%s", upgrade.getPrice());
        }

        private String getMonthlyAmount(UpgradeToProItem upgrade, Locale locale){
            // Currency.getInstance throws IllegalArgumentException for a code that is not a known
            // ISO 4217 currency.
            Currency currency = Currency.getInstance(upgrade.getCurrencyCode());
            // Dividing by 12.0 keeps the fraction before the float cast. The outer "%s" format
            // passes the already formatted string through unchanged.
            return String.format(locale, "%s", monthlyFormat((float)(upgrade.getAmount()/12.0), currency, locale));
        }

    }

    /**
     * Period values that bind and the constructor compare getPeriod against.
     */
    public static final int ONE_MONTH = 30, ONE_YEAR = 365;
    private UpgradeToProItem upgradeToProItem;
    public boolean popular;

    public ProProductItem(UpgradeToProItem upgradeToProItem) {
        this.upgradeToProItem = upgradeToProItem;
        this.popular = upgradeToProItem.getPeriod() == ONE_YEAR;
    }

    public UpgradeToProItem getUpgradeToProItem() {
        return upgradeToProItem;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(getDefaultLayout(), parent, false);
        return new ProductViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder) {
        if(holder instanceof ProductViewHolder){
            ((ProductViewHolder)holder).bind(this);
        }
    }

    @Override
    public int getDefaultLayout() {
        return R.layout.item_pro_product;
    }

}
