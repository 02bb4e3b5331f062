package e3;

import android.os.Parcel;
import android.os.Parcelable;

public final class b0_2
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // This value is used as the end position that bounds the field loop.
        int validateObjectHeader = f3.b_2.t(parcel);
        int bundleIndex = 0;
        o_2 extras = null;
        boolean isGuestReservation = false;
        boolean hasInStoreTickets = false;
        int[] maxPartySize = null;
        // Reads tagged fields until that end position. Ids outside 1 to 5 are skipped. Fields that
        // never appear keep their defaults of null, false or 0.
        while (parcel.dataPosition() < validateObjectHeader) {
            int position = f3.b_2.n(parcel);
            int paramID = f3.b_2.l(position);
            switch (paramID) {
                case 1:
                    extras = f3.b_2.e(parcel, position, o_2.CREATOR);
                    break;
                case 2:
                    isGuestReservation = f3.b_2.m(parcel, position);
                    break;
                case 3:
                    hasInStoreTickets = f3.b_2.m(parcel, position);
                    break;
                case 4:
                    maxPartySize = f3.b_2.d(parcel, position);
                    break;
                case 5:
                    bundleIndex = f3.b_2.p(parcel, position);
                    break;
                default:
                    f3.b_2.s(parcel, position);
                    break;
            }
        }
        f3.b_2.k(parcel, validateObjectHeader);
        return new d_2(extras, isGuestReservation, hasInStoreTickets, maxPartySize, bundleIndex);
    }

    @Override
    public final Object[] newArray(int i) {
        return new d_2[i];
    }
}
