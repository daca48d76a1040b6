// Stand-in for the device's geocoder service: a Robolectric shadow of android.location.Geocoder
// (registered in robolectric.properties) that looks names up in places.csv beside it.
package standins;

import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {

	/**
	 * Up to maxResults places whose name is the given one, trimmed and in any case; none for an
	 * unknown or empty name.
	 */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		List<Address> found = new ArrayList<Address>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ShadowGeocoder.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null && found.size() < maxResults;) {
				String[] place = line.split(",");
				if (!line.startsWith("#") && place[0].equalsIgnoreCase(locationName.trim())) {
					Address a = new Address(Locale.getDefault());
					a.setFeatureName(place[0]);
					a.setLatitude(Double.parseDouble(place[1]));
					a.setLongitude(Double.parseDouble(place[2]));
					found.add(a);
				}
			}
		}
		return found;
	}
}
