/**
 * Keeps one frame's visible polygons as parallel arrays indexed 0 to anzpoly, each slot holding
 * the object, polygon number, sort depth, portal number and mode bits. Callers reset it with
 * clear_list, append with add_to_list, then call qsort(0, anzpoly). The sort orders by ascending
 * z_value and swaps every array together, so each index still describes one polygon.
 */
public final class vislist
{
  int size;
  int anzpoly; // Last index in VisList

  // VisList data structure:
  object vobj[];
  int vnum[];
  float z_value[];

  int portal_num[];

  // Mode:
  // 1 = env - mapping
  // 2 = transparency
  // 4 = blended
  // 8 = bumpmapping
  int mode[];

  private int pivotindex;

  /**
   * Each array gets lsize + 1 slots because anzpoly may reach size.
   */
  public vislist(int lsize)
  {
    vobj = new object[lsize + 1];
    vnum = new int[lsize + 1];
    portal_num = new int[lsize + 1];
    z_value = new float[lsize + 1];
    mode = new int[lsize + 1];
    size = lsize;
    anzpoly = -1; // None
  }
  public void clear_list()
  {
    anzpoly = -1;
  }

  public void add_to_list(object lobject, object source, int num, float z, int portal)
  {
    // When anzpoly equals size, the polygon is dropped.
    if (anzpoly < size)
    {
      ++anzpoly;
      this.vobj[anzpoly] = lobject;
      vnum[anzpoly] = num;

      // Transparent polygons get an inverted z so the sort order is reversed
      if (source.is_trans && !source.is_bumpmapped)
      {
        z_value[anzpoly] = config.add_zsort - z;
      } else
      {
        z_value[anzpoly] = z;
      }

      portal_num[anzpoly] = portal;

      // The bits combine: an env-mapped transparent polygon gets 1 | 2 = 3.
      int mode_ = 0;

      if (source.is_envmapped)
        mode_ = 1;

      if (source.is_trans)
        mode_ |= 2;

      if (source.is_blended)
        mode_ |= 4;

      if (source.is_bumpmapped)
        mode_ |= 8;

      mode[anzpoly] = mode_;
    }
  }

  /**
   * An empty range such as qsort(0, -1) stops at once, because findpivot reads slot 0, which
   * always exists, and finds no pivot.
   */
  public void qsort(int anf, int ende)
  {
    findpivot(anf, ende);

    if (pivotindex != -1) // it's not already sorted
    {
      int j = partition(anf, ende, z_value[pivotindex]);
      qsort(anf, j - 1);
      qsort(j, ende);
    }
  }

  /**
   * Moves values below pivotz to the left and the rest to the right, then returns the first index
   * of the right part.
   */
  private int partition(int anf, int ende, float pivotz)
  {
    float th;
    object to;
    int ti, tp, tm;

    while (anf <= ende)
    {
      if (z_value[anf] >= pivotz)
      {
        if (z_value[ende] < pivotz)
        {
          // Swap z_value
          th = z_value[ende];
          z_value[ende] = z_value[anf];
          z_value[anf] = th;

          // Swap other structure members
          to = vobj[ende];
          vobj[ende] = vobj[anf];
          vobj[anf] = to;

          ti = vnum[ende];
          vnum[ende] = vnum[anf];
          vnum[anf] = ti;

          tp = portal_num[ende];
          portal_num[ende] = portal_num[anf];
          portal_num[anf] = tp;

          tm = mode[ende];
          mode[ende] = mode[anf];
          mode[anf] = tm;

          anf++;
          ende--;
        } else
        {
          ende--;
        }
      } else
      {
        anf++;
      }
    }
    return anf;
  }

  /**
   * The pivot is the larger of the first two distinct values, so both parts are nonempty; for
   * example, [5,3,5] gives pivot 5, partition makes it [3,5,5] and returns 1.
   */
  private void findpivot(int anf, int ende)
  {
    int i = anf;
    pivotindex = -1;
    float pivotz = z_value[anf];

    while (pivotindex == -1 && i <= ende)
    {
      if (z_value[i] > pivotz)
        pivotindex = i;
      else if (z_value[i] < pivotz)
        pivotindex = anf;
      i++;
    }
  }
}
