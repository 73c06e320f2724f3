/*
 * Orders Google Play services Feature objects by name, then by version, through one shared
 * INSTANCE; a non-Feature argument fails the cast.
 */
package feature;

import com.google.android.gms.common.Feature;

import java.util.Comparator;

public final class FeatureComparator implements Comparator {
  public static final FeatureComparator INSTANCE = new FeatureComparator();

  private FeatureComparator() {}

  @Override
  public final int compare(Object object1, Object object2) {
    Feature feature1 = (Feature) object1;
    Feature feature2 = (Feature) object2;
    // Versions are compared with > and == rather than by subtraction, so the result cannot
    // overflow: version 5 against 9 gives -1.
    return !feature1.getName().equals(feature2.getName())
        ? feature1.getName().compareTo(feature2.getName())
        : (feature1.getVersion() > feature2.getVersion() ? 1 : (feature1.getVersion() == feature2.getVersion() ? 0 : -1));
  }
}
