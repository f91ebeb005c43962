// Stand-in for the framework library's forex quote: one quote of a currency pair as the market
// data service (MarketDataServiceHelper) reads it from the store, in the orientation the quote
// source holds ("BASE/PRICE": price-currency units for one base-currency unit).
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class ForexQuoteInfo {

    private final String fxquote;
    private final Date issuetime;
    private final BigDecimal buyPrice;
    private final BigDecimal sellPrice;
    private final BigDecimal middleprice;

    public ForexQuoteInfo(String fxquote, Date issuetime, BigDecimal buyPrice, BigDecimal sellPrice, BigDecimal middleprice) {
        this.fxquote = fxquote;
        this.issuetime = issuetime;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.middleprice = middleprice;
    }

    public String getFxquote() {
        return fxquote;
    }

    public Date getIssuetime() {
        return issuetime;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }

    public BigDecimal getMiddleprice() {
        return middleprice;
    }
}
