/*
 * Spreads ads over fixed positions in a scrolling list and answers which ad, if any, sits at a
 * given list index. distributeAds must run first. It stores the ad list, expands each ad into as
 * many pool entries as its getPositionsNeeded value, and assigns pool entries at random to an
 * increasingly sparse series of positions. findSlot then binary-searches the slots, which are
 * ordered by position, and getAd maps the ad index it returns back to an AdverInfo.
 */
package ir.galverex.bazarkamion.tools;

import android.util.Pair;

import ir.galverex.bazarkamion.sharedstructures.AdverInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

public class AdPlacer {

    // AdSlot class
    class AdSlot implements Comparable<Integer>{

        private int adIndex;
        private int position;

        public AdSlot(int adIndex, int position) {
            this.adIndex = adIndex;
            this.position = position;
        }

        public int getAdIndex() {
            return adIndex;
        }

        /**
         * Compares a slot with a bare list index by position difference, so a position-sorted slot
         * list can be searched with Collections.binarySearch using an Integer key.
         */
        public int distanceFrom(Integer i){
            return position - i;
        }

        @Override
        public int compareTo(Integer o) {
            return distanceFrom(o);
        }
    }

    // properties
    public ArrayList<AdverInfo> ads;
    public ArrayList<AdSlot> slots;

    public AdPlacer(){
        ads = new ArrayList<>(10);
        slots = new ArrayList<>(10);
    }

    /**
     * Collects the indexes of GOLD ads, then picks one uniformly; returns null when none is GOLD,
     * including before distributeAds has filled ads.
     */
    public AdverInfo pickRandomGoldAd(){

        ArrayList<Integer> goldAds = new ArrayList<>();

        for (int i = 0 ; i < ads.size() ; i++)
        {
            AdverInfo ad = ads.get(i);

            if (ad.getLevel() == AdverInfo.ELevelType.GOLD)
                goldAds.add(i);
        }

        if (goldAds.size() == 0)
            return null;

        int adIndex = new Random().nextInt(goldAds.size());
        AdverInfo returnAd = ads.get(goldAds.get(adIndex));

        return returnAd;
    }

    public void distributeAds(ArrayList<AdverInfo> ads) {

        // The caller's list is kept as is, and the indexes stored in slots point into it, so
        // reordering it afterwards mismatches slots and ads.
        this.ads = ads;

        slots.clear();

        // count number of slots needed
        int slotsCount = 0;
        for (int i = 0 ; i < ads.size() ; i++)
            slotsCount += ads.get(i).getPositionsNeeded();

        // calculate slot positions
        int positions[] = new int[slotsCount];
        // Positions start at 5 and step by nFreq; after every n slots, n grows by 1 and the step
        // by 5. Trace: 5, 15, 25 (step 10, n=3), then 35, 50, 65, 80 (step 15, n=4), then 95, 115
        // and so on. Positions strictly ascend, so slots are built already sorted.
        int n = 3;
        int nCount = 0;
        int nFreq = 10;
        int pos = 5;

        for (int i = 0 ; i < slotsCount; i++)
        {
            positions[i] = pos;

            pos += nFreq;

            // n is number of ads shown one by one before more ads shown when user scrolls
            if (++nCount == n)
            {
                n++; // number of ads shown one by one goes up as user scroll more
                nFreq += 5; // ads are shown less frequently further down the list

                nCount = 0;
            }
        }

        // put ads in a pool having the same number of items a slot count
        LinkedList<Integer> adPool = new LinkedList<>();

        for (int i = 0 ; i < ads.size() ; i++)
        {
            AdverInfo adver = ads.get(i);
            int stackCount = adver.getPositionsNeeded();

            // handle ad repeat number
            for (int j = 0 ; j < stackCount ; j++)
                adPool.add(i);
        }

        // randomly select items from ad pool and create ad slots
        Random r = new Random();
        int j = 0;

        // Draws without replacement: slotsCount equals the pool's remaining size, and j walks the
        // positions in ascending order. An ad needing two positions lands in two random slots.
        while (slotsCount > 0){

            int poolIndex = r.nextInt(slotsCount);
            int adIndex = adPool.get(poolIndex);

            AdSlot adSlot = new AdSlot(adIndex, positions[j]);
            slots.add(adSlot);

            adPool.remove(poolIndex);

            slotsCount--;
            j++;
        }
    }

    public AdverInfo getAd(int adIndex){

        if (adIndex < 0 || adIndex >= ads.size())
            return null;

        return ads.get(adIndex);
    }

    /**
     * Returns (true, ad index) when a slot sits exactly at index, otherwise (false, insertion
     * point), which is the number of slots before index. With positions 5, 15, 25: index 15 gives
     * true, index 20 gives (false, 2), and index 0 gives (false, 0).
     */
    public Pair<Boolean, Integer> findSlot(int index)
    {
        int pos = Collections.binarySearch(slots, index);
        if (pos >= 0) // exact position found
        {
            return Pair.create(true, slots.get(pos).getAdIndex());
        }

        return Pair.create(false, Math.abs(pos+1));
    }

    public int getSlotCount(){
        return slots.size();
    }
}
