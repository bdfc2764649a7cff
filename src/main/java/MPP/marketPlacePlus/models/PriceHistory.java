/*
 * Keeps running price statistics for one item key. Each addPricePoint call appends a point, trims
 * the list to the newest 100 and updates the last price, lowest, highest and trade count. It then
 * rebuilds the quantity-weighted average from the kept points. The average therefore covers only
 * the kept window, while lowest, highest and the trade count cover every call since construction.
 */
package MPP.marketPlacePlus.models;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

public class PriceHistory {
    private final String itemKey;
    private final LinkedList<PricePoint> pricePoints;
    private double lastPrice;
    private double averagePrice;
    private double lowestPrice;
    private double highestPrice;
    private int totalTrades;

    public PriceHistory(String itemKey) {
        this.itemKey = itemKey;
        this.pricePoints = new LinkedList<>();
        this.lastPrice = 0;
        this.averagePrice = 0;
        // Starts at Double.MAX_VALUE so the first price always becomes the lowest, and
        // getLowestPrice reports this starting value as 0.
        this.lowestPrice = Double.MAX_VALUE;
        this.highestPrice = 0;
        this.totalTrades = 0;
    }

    public void addPricePoint(double price, int quantity, LocalDateTime time) {
        pricePoints.add(new PricePoint(price, quantity, time));

        // Keep only last 100 price points
        if (pricePoints.size() > 100) {
            pricePoints.removeFirst();
        }

        // Update statistics
        this.lastPrice = price;
        this.totalTrades++;

        if (price < lowestPrice) lowestPrice = price;
        if (price > highestPrice) highestPrice = price;

        // Calculate average
        recalculateAverage();
    }

    /**
     * The average is weighted by quantity, so points (10, qty 2) and (20, qty 1) give (20 + 20) /
     * 3 = 13.33, not the plain mean of 15. It walks the whole list on every add, which holds at
     * most 100 points.
     */
    private void recalculateAverage() {
        if (pricePoints.isEmpty()) {
            averagePrice = 0;
            return;
        }

        double sum = 0;
        int count = 0;
        for (PricePoint point : pricePoints) {
            sum += point.price * point.quantity;
            count += point.quantity;
        }
        // If every kept quantity is 0, count stays 0 and the average becomes 0 instead of dividing
        // by zero.
        averagePrice = count > 0 ? sum / count : 0;
    }

    public static class PricePoint {
        private final double price;
        private final int quantity;
        private final LocalDateTime time;

        public PricePoint(double price, int quantity, LocalDateTime time) {
            this.price = price;
            this.quantity = quantity;
            this.time = time;
        }

        public double getPrice() { return price; }
        public int getQuantity() { return quantity; }
        public LocalDateTime getTime() { return time; }
    }

    // Getters
    public String getItemKey() { return itemKey; }
    /**
     * Returns a new list, so callers cannot trim or extend the history, but the points inside are
     * shared and have no setters.
     */
    public List<PricePoint> getPricePoints() { return new LinkedList<>(pricePoints); }
    public double getLastPrice() { return lastPrice; }
    public double getAveragePrice() { return averagePrice; }
    public double getLowestPrice() { return lowestPrice == Double.MAX_VALUE ? 0 : lowestPrice; }
    public double getHighestPrice() { return highestPrice; }
    public int getTotalTrades() { return totalTrades; }
}
