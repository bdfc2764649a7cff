/*
 * Keeps one bid's details, fixed in the constructor, plus a winning flag that starts false and is
 * the only field that can change later.
 */
package MPP.marketPlacePlus.models;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * One bid on an auction. Only the latest bid on an auction is flagged as winning.
 */
public class Bid {
    private final String id;
    /**
     * Ties the bid to its listing by id string rather than by object reference.
     */
    private final String auctionId;
    private final UUID bidderId;
    private final String bidderName;
    private final double amount;
    private final LocalDateTime time;
    private boolean winning;

    public Bid(String id, String auctionId, UUID bidderId, String bidderName, double amount, LocalDateTime time) {
        this.id = id;
        this.auctionId = auctionId;
        this.bidderId = bidderId;
        this.bidderName = bidderName;
        this.amount = amount;
        this.time = time;
    }

    // Getters
    public String getId() { return id; }
    public String getAuctionId() { return auctionId; }
    public UUID getBidderId() { return bidderId; }
    public String getBidderName() { return bidderName; }
    public double getAmount() { return amount; }
    public LocalDateTime getTime() { return time; }
    public boolean isWinning() { return winning; }

    /**
     * This changes only this bid; clearing the flag on earlier bids of the same auction is left to
     * the caller.
     */
    public void setWinning(boolean winning) { this.winning = winning; }
}
