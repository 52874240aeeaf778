/*
 * Orders search hits by the absolute distance between each document's long doc value and a fixed
 * target. newComparator builds a DistanceComparator that stores one distance per queue slot. Its
 * per-segment leaf comparator computes a document's distance on demand, copies it into a slot, and
 * compares candidates against the bottom and top values the queue sets. The reverse flag given to
 * the constructor sets when a missing value counts as competitive and which open bounds are
 * encoded for points. Documents without a value get distance 0.
 */
package unnamed;

import java.io.IOException;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.FieldComparator;
import org.apache.lucene.search.FieldComparatorSource;
import org.apache.lucene.search.LeafFieldComparator;
import org.apache.lucene.search.comparators.LongComparator;
import org.apache.lucene.search.comparators.NumericComparator;

public class DistanceComparatorSource extends FieldComparatorSource {

    private boolean reverse;

    private long target;

    public DistanceComparatorSource(long target, boolean reverse) {

        this.target = target;

        this.reverse = reverse;

    }

    @Override
    public FieldComparator<Long> newComparator(String fieldName, int numHits, int sortPos, boolean reversed) {

        // The missing value is fixed at 0L. The reverse flag stored at construction, not the
        // reversed argument, is passed on.
        return new DistanceComparator(numHits, fieldName, 0L, reverse, sortPos);

    }

    class DistanceComparator extends LongComparator {

        // The distances of the queued hits, by slot.
        private final long[] values;

        protected long topValue;

        protected long bottomValue;

        public DistanceComparator(int numHits, String fieldName, Long missingValue, boolean reversed, int sortPos) {

            super(numHits, fieldName, missingValue, reversed, sortPos);

            // Holds one distance per queue slot, so slots 0 to numHits-1 all fit.
            values = new long[numHits];

        }

        @Override
        public int compare(int slot1, int slot2) {

            // Slots sort by ascending distance. For example, distances 3 and 7 give a negative
            // result, so slot1 sorts first.
            return Long.compare(values[slot1], values[slot2]);

        }

        @Override
        public void setTopValue(Long value) {

            topValue = value;

        }

        @Override
        public Long value(int slot) {

            return values[slot];

        }

        @Override
        public LeafFieldComparator getLeafComparator(LeafReaderContext context) throws IOException {

            return new DistanceLeafComparator(context);

        }

        class DistanceLeafComparator extends NumericComparator.NumericLeafComparator {

            public DistanceLeafComparator(LeafReaderContext context) throws IOException {

                super(context);

            }

            private long calculateDistance(int doc) throws IOException {

                long distance = 0;

                // When advanceExact finds no value for the document, distance stays 0. That
                // matches the 0L missing value, so such documents rank as closest in ascending
                // order.
                if (docValues.advanceExact(doc)) {

                    // absolute difference between the document value and the target

                    long docValue = docValues.longValue();

                    // For example, a target of 100 and a docValue of 85 give a distance of 15.
                    distance = Math.abs(docValue - target);

                }

                return distance;

            }

            @Override
            public void setBottom(int slot) throws IOException {

                // This is the lowest competitive value in current queue slot

                bottomValue = values[slot];

                super.setBottom(slot);

            }

            @Override
            public int compareBottom(int doc) throws IOException {

                // A positive result means the document is closer than the weakest queued hit. For
                // example, a bottom of 10 and a distance of 4 give 1.
                return Long.compare(bottomValue, calculateDistance(doc));

            }

            @Override
            public int compareTop(int doc) throws IOException {

                // Uses the same argument order as compareBottom, with the top value from
                // setTopValue in place of the bottom value.
                return Long.compare(topValue, calculateDistance(doc));

            }

            @Override
            public void copy(int slot, int doc) throws IOException {

                // The distance is computed again here because compareBottom keeps no result for
                // the document.
                values[slot] = calculateDistance(doc);

                super.copy(slot, doc);

            }

            @Override
            protected boolean isMissingValueCompetitive() {

                int compare = Long.compare(missingValue, bottomValue);

                // For example, with bottomValue 5 and missing value 0, compare is -1, so a missing
                // value is competitive in ascending order but not in reverse.
                return reverse ? compare >= 0 : compare <= 0;

            }

            /**
             * Distances cannot bound the raw values held in the field's points, so open bounds are
             * encoded here and no document is skipped by its point value.
             */
            @Override
            protected void encodeBottom(byte[] packedValue) {

                LongPoint.encodeDimension(reverse ? Long.MIN_VALUE : Long.MAX_VALUE, packedValue, 0);

            }

            @Override
            protected void encodeTop(byte[] packedValue) {

                // This is the opposite open bound to encodeBottom, so the top bound does not
                // exclude any document by point value either.
                LongPoint.encodeDimension(reverse ? Long.MAX_VALUE : Long.MIN_VALUE, packedValue, 0);

            }

        }

    }

}
