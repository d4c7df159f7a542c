/**
 * Rasterizes one projected triangle of an object into a framebuffer's colour and depth arrays,
 * with perspective-corrected texture coordinates, per-vertex additive RGB shading and optional
 * bump, base-map and transparent modes. draw_shaded_polygon finds the topmost vertex and walks a
 * left and a right edge down the screen one row at a time, clipped to the frame or to a portal
 * rectangle. It hands each row to one of four scanline methods, chosen from the polygon's mode
 * bits. Each scanline method cuts its row into 16-pixel spans, divides by z only at span ends, and
 * steps 18-bit fixed-point values per pixel in between. The scanline methods also read and update
 * per-row records in the framebuffer (drawn x range, largest z, two covered extents), which later
 * rows on the same screen line use to skip depth tests or whole spans. draw_wireframe instead
 * outlines the triangle, and both public methods fill the shared static vertex array p.
 */
public final class mapper {

    /***********************************************************
     * Variables
     **********************************************************/

    static int p[];
    static float sxs[], sys[];
    static int lower_filter_y, upper_filter_y, lower_filter_x, upper_filter_x, lower_filter, upper_filter;

    static {
        // Scratch for the three vertex indices of the polygon being drawn. draw_shaded_polygon and
        // draw_wireframe both overwrite it at the start of every call, so calls must not run at
        // the same time on several threads.
        p = new int[3];
        sxs = new float[3];
        sys = new float[3];

        lower_filter_y = 512;
        upper_filter_y = 1536;
        lower_filter_x = 512;
        upper_filter_x = 1536;
        lower_filter = 512;
        upper_filter = 1536;
    }

    /***********************************************************
     * Draw shaded polygon
     **********************************************************/

    public static void draw_shaded_polygon(vislist vlist, int index, framebuffer frame, world world) {

        // Walks polygon vnum[index] of object vobj[index] row by row and draws each row through a
        // scanline method; mode, z_value and portal_num are read at the same index of the visible
        // list. Nothing is returned: results land in the frame's pixel, z-buffer and per-row
        // arrays, in world.scanlines_outside, and, when use_bb is set, in the frame's bounding
        // box.
        object obj = vlist.vobj[index];
        int poly = vlist.vnum[index];

        boolean transp = false;
        boolean textured = false;
        boolean blend = false;
        boolean bump = false;

        float ox = 0, oy = 0;
        int transp_color = 0;

        // Texture and base map are looked up through the polygon's own indices on every call,
        // whatever the mode. The base map only reaches the blended bump scanline, and the bump map
        // is looked up only when mode bit 8 is set.
        texture texture = world.textures[obj.texture[poly]];
        texture basemap = world.textures[obj.basemap[poly]];
        texture bumpmap = null;

        // Mode bits: 1 textured, 2 transparent, 4 blend, 8 bump. Bump takes effect only together
        // with textured, blend only inside that bump branch, and the transparent path is not
        // reached for a textured bump-mapped polygon.
        transp = (vlist.mode[index] & 2) == 2;
        textured = (vlist.mode[index] & 1) == 1;
        blend = (vlist.mode[index] & 4) == 4;
        bump = (vlist.mode[index] & 8) == 8;

        if (transp) {
            // Depth margin that the transparent scanline subtracts from its z before the z-buffer
            // test, so a larger margin demands more separation in front of what is already drawn.
            // It shrinks as add_zsort minus z_value grows: a difference of 10 gives 3300000, while
            // a difference of 5 would give 6600000 and is capped at 6000000.
            transp_color = (int) (33000000f/(config.add_zsort - vlist.z_value[index]));
            if (transp_color > 6000000) transp_color = 6000000;
        }

        int portalnum = vlist.portal_num[index];
        float clip_xl = 0, clip_xr = frame.width, clip_yo = 0, clip_yu = frame.height;

        // Any portal number other than 99999999 narrows clipping from the whole frame to that
        // portal's stored bounds. The high x and y get +1 so that all four limits behave like
        // width and height, with the right and bottom limits exclusive.
        if (portalnum != 99999999) {
            clip_xl = world.Portals.lowx[portalnum];
            clip_xr = world.Portals.highx[portalnum] + 1;
            clip_yo = world.Portals.lowy[portalnum];
            clip_yu = world.Portals.highy[portalnum] + 1;
        }

        // Integer form of the top clip; when rows above the clip are skipped, drawing resumes on
        // this row.
        int clipped_top_y = (int) clip_yo;

        if (bump) {
            bumpmap = world.textures[obj.bumpmap[poly]];
        }

        /**********************************************************
         * Drawing of the actual poly
         *********************************************************/

        int top_point = 0;
        // Per-row steps of each interpolated value along the left (l) and right (r) edge: screen
        // x, texture u and v, z, bump u and v, and the red, green and blue shade. They change
        // whenever an edge ends and the next one is set up.
        float dxl = 0, dxr = 0;
        float dul = 0, dur = 0, dvl = 0, dvr = 0, dzl = 0, dzr = 0;
        float dbul = 0, dbur = 0, dbvl = 0, dbvr = 0;
        float dbluel = 0, dbluer = 0;
        float drl = 0, drr = 0, dgl = 0, dgr = 0;

        // The triangle's three vertex indices. obj_vectors.coords maps a vertex index to the
        // projected-point index used for sx, sy and sz, while su, sv, bsu, bsv, sr, sg and sb are
        // indexed by the vertex index itself.
        p[0] = obj.points[poly][0];
        p[1] = obj.points[poly][1];
        p[2] = obj.points[poly][2];

        // These start values let the first vertex win each comparison as long as screen
        // coordinates lie between 0 and 99999.
        int bb_yo = 99999, bb_yu = 0;
        int bb_xl = 99999, bb_xr = 0;

        // Local copy, so the per-row filter decision below can switch filtering on and off without
        // touching the object's own flag; it is passed to every scanline call.
        boolean always_filter = obj.always_filter;


        // With bounding boxes on, one pass over the three vertices finds the topmost vertex and
        // the triangle's screen box, truncated to ints; the box is then merged into the frame's
        // box, which only grows here.
        if (frame.use_bb) {
            for (int s = 0; s < 3; s++) {
                if (obj.obj_vectors.sy[obj.obj_vectors.coords[p[s]]] < bb_yo) {
                    bb_yo = (int) obj.obj_vectors.sy[obj.obj_vectors.coords[p[s]]];
                    top_point = s;
                }

                if (obj.obj_vectors.sy[obj.obj_vectors.coords[p[s]]] > bb_yu)
                    bb_yu = (int) obj.obj_vectors.sy[obj.obj_vectors.coords[p[s]]];
                if (obj.obj_vectors.sx[obj.obj_vectors.coords[p[s]]] < bb_xl)
                    bb_xl = (int) obj.obj_vectors.sx[obj.obj_vectors.coords[p[s]]];
                if (obj.obj_vectors.sx[obj.obj_vectors.coords[p[s]]] > bb_xr)
                    bb_xr = (int) obj.obj_vectors.sx[obj.obj_vectors.coords[p[s]]];
                // Second top test in floats: bb_yo is truncated, so a vertex at sy 10.3 does not
                // beat bb_yo 10 taken from a vertex at 10.7 in the first test, yet 10.3 < 10.7
                // here makes it the top point.
                if (obj.obj_vectors.sy[obj.obj_vectors.coords[p[s]]] <
                        obj.obj_vectors.sy[obj.obj_vectors.coords[p[top_point]]])
                    top_point = s;
            }


            /**************************************************************
             * Bounding box
             *************************************************************/

            if (bb_yu > frame.bb_yu) frame.bb_yu = bb_yu;
            if (bb_yo < frame.bb_yo) frame.bb_yo = bb_yo;
            if (bb_xl < frame.bb_xl) frame.bb_xl = bb_xl;
            if (bb_xr > frame.bb_xr) frame.bb_xr = bb_xr;
        }
        else {
            // Without bounding boxes only the topmost vertex is searched. The strict < keeps the
            // lower index on a tie: sy values 5, 3, 3 give top_point 1.
            for (int s=1; s<3; s++) {
                if (obj.obj_vectors.sy[obj.obj_vectors.coords[p[s]]] < obj.obj_vectors.sy[obj.obj_vectors.coords[p[top_point]]]) {
                    top_point = s;
                }
            }
        }

        // Neighbours of the top vertex in index order, wrapping within 0..2: the next index starts
        // the left edge and the previous one the right edge. Top 0 gives left 1 and right 2; top 2
        // gives left 0 and right 1. Which end is truly left on screen depends on winding, and the
        // scanline methods swap ends when x1 < x0.
        int point_left = top_point + 1;
        int point_right = top_point - 1;

        if (point_left > 2) point_left = 0;
        if (point_right < 0) point_right = 2;

        // Both edges start at the top vertex, so each left value and its right twin begin equal
        // and only their steps differ.
        float yo = obj.obj_vectors.sy[obj.obj_vectors.coords[p[top_point]]];
        int yo_int = (int) yo;

        float xl = obj.obj_vectors.sx[obj.obj_vectors.coords[p[top_point]]];
        float xr = xl;

        float ul = obj.obj_vectors.su[p[top_point]];
        float ur = ul;

        float vl = obj.obj_vectors.sv[p[top_point]];
        float vr = vl;

        float zl = obj.obj_vectors.sz[obj.obj_vectors.coords[p[top_point]]];
        float zr = zl;

        float bul = obj.obj_vectors.bsu[p[top_point]];
        float bur = bul;

        float bvl = obj.obj_vectors.bsv[p[top_point]];
        float bvr = bvl;

        float rl = obj.obj_vectors.sr[p[top_point]];
        float rr = rl;

        float gl = obj.obj_vectors.sg[p[top_point]];
        float gr = gl;

        float bluel = obj.obj_vectors.sb[p[top_point]];
        float bluer = bluel;

        // Screen y where each current edge ends. The row loop draws up to the smaller of the two
        // truncated values and then switches whichever edge has ended.
        float yl = obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_left]]];
        float yr = obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_right]]];

        int yl_int = (int) yl, yr_int = (int) yr;

        float dyl = yl - yo +1; // make sure spans are height of at least 1
        float dyr = yr - yo +1;

        // Each step is the change to the far vertex divided by the edge height plus one. Example:
        // x going from 10 to 30 with yl - yo = 4 gives dyl 5 and dxl 4 per row; a flat edge with
        // height 0 gets a step equal to the whole change.
        if (dyl != 0) {
            dxl = (obj.obj_vectors.sx[obj.obj_vectors.coords[p[point_left]]] - xl) / dyl;
            dul = (obj.obj_vectors.su[p[point_left]] - ul) / dyl;
            dvl = (obj.obj_vectors.sv[p[point_left]] - vl) / dyl;
            dzl = (obj.obj_vectors.sz[obj.obj_vectors.coords[p[point_left]]] - zl) / dyl;
            dbul = (obj.obj_vectors.bsu[p[point_left]] - bul) / dyl;
            dbvl = (obj.obj_vectors.bsv[p[point_left]] - bvl) / dyl;
            drl = (obj.obj_vectors.sr[p[point_left]] - rl) / dyl;
            dgl = (obj.obj_vectors.sg[p[point_left]] - gl) / dyl;
            dbluel = (obj.obj_vectors.sb[p[point_left]] - bluel) / dyl;
        }
        if (dyr != 0) {
            dxr = (obj.obj_vectors.sx[obj.obj_vectors.coords[p[point_right]]] - xr) / dyr;
            dur = (obj.obj_vectors.su[p[point_right]] - ur) / dyr;
            dvr = (obj.obj_vectors.sv[p[point_right]] - vr) / dyr;
            dzr = (obj.obj_vectors.sz[obj.obj_vectors.coords[p[point_right]]] - zr) / dyr;
            dbur = (obj.obj_vectors.bsu[p[point_right]] - bur) / dyr;
            dbvr = (obj.obj_vectors.bsv[p[point_right]] - bvr) / dyr;
            dbluer = (obj.obj_vectors.sb[p[point_right]] - bluer) / dyr;
            drr = (obj.obj_vectors.sr[p[point_right]] - rr) / dyr;
            dgr = (obj.obj_vectors.sg[p[point_right]] - gr) / dyr;
        }

        // Number of edge segments still to walk. A triangle has two on the way down, one per side;
        // each edge switch in the row loop subtracts one, and clipping below may set it to 1 or 0.
        int yscans_to_draw = 2;

        // Clipping

        if (yo_int >= clip_yu) {
            // Top vertex at or below the bottom clip: nothing on screen.
            yscans_to_draw = 0;
        }
        else if (yo_int < clip_yo) {
            // Rows between the top vertex and the clip top that are skipped. Example: yo_int 5 and
            // clip top 20 give 15 steps of every edge value.
            int commonalt = clipped_top_y - yo_int;

            if (yl_int >= clip_yo && yr_int >= clip_yo) {
                // both edges reach below the top clip: advance them both
                xl += dxl * commonalt;
                xr += dxr * commonalt;
                ul += dul * commonalt;
                ur += dur * commonalt;
                vl += dvl * commonalt;
                vr += dvr * commonalt;
                zl += dzl * commonalt;
                zr += dzr * commonalt;
                bul += dbul * commonalt;
                bur += dbur * commonalt;
                bvl += dbvl * commonalt;
                bvr += dbvr * commonalt;
                bluel += dbluel * commonalt;
                bluer += dbluer * commonalt;
                rl += drl * commonalt;
                rr += drr * commonalt;
                gl += dgl * commonalt;
                gr += dgr * commonalt;
                // Drawing resumes on the clip top with both edges still on their first segments,
                // so two segments remain to walk.
                yo_int = clipped_top_y;
            }
            else if (yl_int < clip_yo && yr_int < clip_yo) {
                // Both first edges end above the clip top; the method draws nothing for this case.
                yscans_to_draw = 0;
            }
            else if (yl_int < clip_yo) {
                // first left edge lies completely above the clip: continue on the next one
                yscans_to_draw = 1;
                // The left edge goes on from point_left to the next index, wrapping 2 to 0, the
                // same order the row loop uses.
                int new_left = point_left + 1;
                if (new_left > 2) new_left = 0;
                yl_int = (int) obj.obj_vectors.sy[obj.obj_vectors.coords[p[new_left]]];

                // Height of the new left edge plus one, the same rule as for the first edges.
                float new_dlye = obj.obj_vectors.sy[obj.obj_vectors.coords[p[new_left]]] -
                        obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_left]]] +1;
                if (new_dlye != 0) {

                    // ndxl holds the new x step until the other steps are computed and only then
                    // replaces dxl, the same pattern as the edge switch in the row loop.
                    float ndxl = (obj.obj_vectors.sx[obj.obj_vectors.coords[p[new_left]]] -
                            obj.obj_vectors.sx[obj.obj_vectors.coords[p[point_left]]]) / new_dlye;

                    dul = (obj.obj_vectors.su[p[new_left]] -
                            obj.obj_vectors.su[p[point_left]]) / new_dlye;

                    dvl = (obj.obj_vectors.sv[p[new_left]] -
                            obj.obj_vectors.sv[p[point_left]]) / new_dlye;

                    dzl = (obj.obj_vectors.sz[obj.obj_vectors.coords[p[new_left]]] -
                            obj.obj_vectors.sz[obj.obj_vectors.coords[p[point_left]]]) / new_dlye;

                    dbul = (obj.obj_vectors.bsu[p[new_left]] -
                            obj.obj_vectors.bsu[p[point_left]]) / new_dlye;

                    dbvl = (obj.obj_vectors.bsv[p[new_left]] -
                            obj.obj_vectors.bsv[p[point_left]]) / new_dlye;

                    drl = (obj.obj_vectors.sr[p[new_left]] -
                            obj.obj_vectors.sr[p[point_left]]) / new_dlye;

                    dgl = (obj.obj_vectors.sg[p[new_left]] -
                            obj.obj_vectors.sg[p[point_left]]) / new_dlye;

                    dbluel = (obj.obj_vectors.sb[p[new_left]] -
                            obj.obj_vectors.sb[p[point_left]]) / new_dlye;

                    dxl = ndxl;
                }

                // Left values restart at the middle vertex, where the new edge begins, and then
                // advance clip_temp rows down that edge; the right edge stays on its first segment
                // and advances commonalt rows.
                xl = obj.obj_vectors.sx[obj.obj_vectors.coords[p[point_left]]];
                ul = obj.obj_vectors.su[p[point_left]];

                vl = obj.obj_vectors.sv[p[point_left]];
                zl = obj.obj_vectors.sz[obj.obj_vectors.coords[p[point_left]]];
                bul = obj.obj_vectors.bsu[p[point_left]];

                bvl = obj.obj_vectors.bsv[p[point_left]];
                rl = obj.obj_vectors.sr[p[point_left]];
                gl = obj.obj_vectors.sg[p[point_left]];

                bluel = obj.obj_vectors.sb[p[point_left]];

                xr += dxr * commonalt;
                ur += dur * commonalt;
                vr += dvr * commonalt;
                zr += dzr * commonalt;
                bur += dbur * commonalt;
                bvr += dbvr * commonalt;
                bluer += dbluer * commonalt;
                rr += drr * commonalt;
                gr += dgr * commonalt;

                // Rows from the middle vertex to the clip top, truncated toward zero: clip top 20
                // and a middle vertex at y 14.6 give (int) 5.4 = 5 steps.
                int clip_temp = (int) (clip_yo - obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_left]]]);
                // point_left changes only after clip_temp has read the old vertex's y; from here
                // on the row loop treats the new edge as the current left edge.
                point_left = new_left;
                yo_int = clipped_top_y;
                xl += dxl * clip_temp;
                ul += dul * clip_temp;
                vl += dvl * clip_temp;
                zl += dzl * clip_temp;
                bul += dbul * clip_temp;
                bvl += dbvl * clip_temp;
                rl += drl * clip_temp;
                gl += dgl * clip_temp;
                bluel += dbluel * clip_temp;
            }
            else {
                // first right edge lies completely above the clip: continue on the next one
                yscans_to_draw = 1;

                // Mirror of the left case: the right edge goes on to the previous index, wrapping
                // 0 to 2, and new_dye is the new edge's height plus one.
                int new_right = point_right - 1;
                if (new_right < 0) new_right = 2;
                yr_int = (int) obj.obj_vectors.sy[obj.obj_vectors.coords[p[new_right]]];

                float new_dye = obj.obj_vectors.sy[obj.obj_vectors.coords[p[new_right]]] -
                        obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_right]]] +1;
                if (new_dye != 0) {

                    float ndxr = (obj.obj_vectors.sx[obj.obj_vectors.coords[p[new_right]]] -
                            obj.obj_vectors.sx[obj.obj_vectors.coords[p[point_right]]]) / new_dye;

                    dur = (obj.obj_vectors.su[p[new_right]] -
                            obj.obj_vectors.su[p[point_right]]) / new_dye;

                    dvr = (obj.obj_vectors.sv[p[new_right]] -
                            obj.obj_vectors.sv[p[point_right]]) / new_dye;
                    dzr = (obj.obj_vectors.sz[obj.obj_vectors.coords[p[new_right]]] -
                            obj.obj_vectors.sz[obj.obj_vectors.coords[p[point_right]]]) / new_dye;

                    dbur = (obj.obj_vectors.bsu[p[new_right]] -
                            obj.obj_vectors.bsu[p[point_right]]) / new_dye;

                    dbvr = (obj.obj_vectors.bsv[p[new_right]] -
                            obj.obj_vectors.bsv[p[point_right]]) / new_dye;

                    drr = (obj.obj_vectors.sr[p[new_right]] -
                            obj.obj_vectors.sr[p[point_right]]) / new_dye;

                    dgr = (obj.obj_vectors.sg[p[new_right]] -
                            obj.obj_vectors.sg[p[point_right]]) / new_dye;

                    dbluer = (obj.obj_vectors.sb[p[new_right]] -
                            obj.obj_vectors.sb[p[point_right]]) / new_dye;
                    dxr = ndxr;
                }

                // Right values restart at the middle vertex and later advance clip_temp rows down
                // the new right edge; the left edge keeps its first slope and advances commonalt
                // rows.
                xr = obj.obj_vectors.sx[obj.obj_vectors.coords[p[point_right]]];
                ur = obj.obj_vectors.su[p[point_right]];
                vr = obj.obj_vectors.sv[p[point_right]];
                zr = obj.obj_vectors.sz[obj.obj_vectors.coords[p[point_right]]];
                bur = obj.obj_vectors.bsu[p[point_right]];
                bvr = obj.obj_vectors.bsv[p[point_right]];
                rr = obj.obj_vectors.sr[p[point_right]];
                gr = obj.obj_vectors.sg[p[point_right]];
                bluer = obj.obj_vectors.sb[p[point_right]];

                xl += dxl * commonalt;
                ul += dul * commonalt;
                vl += dvl * commonalt;
                zl += dzl * commonalt;
                bul += dbul * commonalt;
                bvl += dbvl * commonalt;
                rl += drl * commonalt;
                gl += dgl * commonalt;
                bluel += dbluel * commonalt;

                // Rows from the middle vertex down to the clip top along the new right edge,
                // truncated the same way as on the left.
                int clip_temp = (int) (clip_yo - obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_right]]]);
                point_right = new_right;
                yo_int = clipped_top_y;
                xr += dxr * clip_temp;
                ur += dur * clip_temp;
                vr += dvr * clip_temp;
                zr += dzr * clip_temp;
                bur += dbur * clip_temp;
                bvr += dbvr * clip_temp;
                rr += drr * clip_temp;
                gr += dgr * clip_temp;
                bluer += dbluer * clip_temp;
            }
        }

        int temp;
        /*********************************************************
         * Scanlines
         ********************************************************/

        while (yscans_to_draw > 0) {
            // temp is the last row both current edges still cover, the smaller of their truncated
            // end rows; the inner loop draws through that row inclusive.
            if (yl_int < yr_int) temp = yl_int;
            else temp = yr_int;

            while (yo_int <= temp) {

                // switch on filtering when the texture step per pixel is small
                if (config.DoFilter && !obj.always_filter) {
                    // Compares the per-row u and v steps of each edge, multiplied by 1/z, against
                    // 0.75: if either edge stays within 0.75 on both u and v the row is filtered,
                    // otherwise not. Example: dul 0.5 and dvl 0.25 at zl 1 give ox 0.5 and oy
                    // 0.25, so filtering is on. The scanline methods may still turn it on per
                    // span.
                    float zz = 1/zl;
                    ox = Math.abs(dul * zz);
                    oy = Math.abs(dvl * zz);
                    if ((ox <= 0.75F) && (oy <= 0.75F)) {
                        always_filter = true;
                    } else {
                        zz = 1/zr;
                        ox = Math.abs(dur * zz);
                        oy = Math.abs(dvr * zz);
                        if ((ox <= 0.75F) && (oy <= 0.75F)) {
                            always_filter = true;
                        } else {
                            always_filter = false;
                        }
                    }
                }


                // The row is drawn when at least one end is at x 0 or more and at least one end
                // lies left of clip_xr; otherwise both ends are on the same side outside. Clipping
                // against clip_xl and clip_xr is left to the scanline method.
                if (((xl >= 0) || (xr >= 0)) && (!(xl >= clip_xr) || !(xr >= clip_xr))) {

                    // Dispatch order: bump mapping wins only together with texturing, transparency
                    // is checked next, and every other mode uses the plain scanline.
                    if (bump && textured) {
                        if (blend) {
                            draw_shaded_zbuffered_filtered_bumpmapped_blended_scanline (rl,
                                    rr, gl, gr, bluel, bluer, xl, xr, ul, ur, vl, vr, zl, zr,
                                    yo_int, clip_xl, clip_xr, frame, texture, always_filter,
                                    bul, bur, bvl, bvr, bumpmap, basemap);
                        }
                        else {
                            draw_shaded_zbuffered_filtered_bumpmapped_scanline (rl,
                                    rr, gl, gr, bluel, bluer, xl, xr, ul, ur, vl, vr, zl, zr,
                                    yo_int, clip_xl, clip_xr, frame, texture, always_filter,
                                    bul, bur, bvl, bvr, bumpmap);
                        }
                    }
                    else if (transp) {
                        // Transparent rows also get the object's trans_value and the depth margin
                        // computed at the start.
                        draw_shaded_zbuffered_filtered_transparent_scanline (rl, rr, gl, gr, bluel, bluer,
                                xl, xr, ul, ur, vl, vr, zl, zr,
                                yo_int, clip_xl, clip_xr, frame, texture, always_filter, obj.trans_value, transp_color);
                    }
                    else {
                        draw_shaded_zbuffered_filtered_scanline (rl,
                                rr, gl, gr, bluel, bluer, xl, xr, ul, ur, vl, vr, zl, zr,
                                yo_int, clip_xl, clip_xr, frame, texture, always_filter);
                    }


                }
                else {
                    // stop when the polygon moves further away from the visible area
                    if ((xl < 0) && (xl < xr) && (dxr <= 0)) {
                        // Both ends are left of 0 and the right end, xr, is not moving right, so
                        // later rows of this segment stay off screen. yo_int 99999999 sends the
                        // increment below past clip_yu, which ends the whole walk, including any
                        // segment not yet started.
                        yscans_to_draw = 0;
                        yo_int = 99999999;
                    }
                    else if ((xl < 0) && (xr < xl) && (dxl <= 0)) {
                        // Same test with the ends swapped, when xl is the larger end.
                        yscans_to_draw = 0;
                        yo_int = 99999999;
                    }

                    else if ((xr >= clip_xr) && (xl < xr) && (dxl >= 0)) {
                        // Mirror cases beyond clip_xr: the smaller end is already past the right
                        // clip and is not moving left.
                        yscans_to_draw = 0;
                        yo_int = 99999999;
                    }
                    else if ((xr >= clip_xr) && (xr < xl) && (dxr >= 0)) {
                        yscans_to_draw = 0;
                        yo_int = 99999999;
                    }

                    // Counts every row skipped here, whether or not the walk ends.
                    world.scanlines_outside++;
                }

                yo_int++;
                // Reaching the bottom clip ends the walk. yo_int 99999998 stays below yl_int and
                // yr_int 99999999, so neither edge switch below fires, and yscans_to_draw 0 ends
                // the outer loop.
                if (yo_int >= clip_yu) {
                    yscans_to_draw = 0;
                    yo_int = 99999998;
                    yl_int = 99999999;
                    yr_int = 99999999;
                }
                else {
                    // Every edge value moves one row down; on the final row this is skipped
                    // because the walk has ended.
                    xl += dxl;
                    xr += dxr;
                    ul += dul;
                    ur += dur;
                    vl += dvl;
                    vr += dvr;
                    zl += dzl;
                    zr += dzr;
                    bul += dbul;
                    bur += dbur;
                    bvl += dbvl;
                    bvr += dbvr;
                    rl += drl;
                    rr += drr;
                    gl += dgl;
                    gr += dgr;
                    bluel += dbluel;
                    bluer += dbluer;
                }
            }

            // The left edge has ended, so the next edge runs from point_left to the next index.
            // Its values start one step below the vertex, since the vertex row itself was drawn
            // with the old edge's values.
            if (yo_int > yl_int) {
                int point_left_temp = point_left + 1;
                if (point_left_temp > 2) point_left_temp = 0;
                yl_int = (int) obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_left_temp]]];
                // dlye is the new edge's height plus one, from unrounded vertex y values; the
                // matching row bound yl_int is truncated.
                float dlye = obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_left_temp]]]
                        -obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_left]]] +1;

                // pt0 and pt1 are vertex indices; x, y and z still go through coords, the other
                // attributes do not.
                int pt0 = p[point_left], pt1 = p[point_left_temp];

                if (dlye != 0) {
                    float ndxl = (obj.obj_vectors.sx[obj.obj_vectors.coords[pt1]] -
                            obj.obj_vectors.sx[obj.obj_vectors.coords[pt0]]) / dlye;

                    dul = (obj.obj_vectors.su[pt1] - obj.obj_vectors.su[pt0]) / dlye;
                    dvl = (obj.obj_vectors.sv[pt1] - obj.obj_vectors.sv[pt0]) / dlye;
                    dzl = (obj.obj_vectors.sz[obj.obj_vectors.coords[pt1]] -
                            obj.obj_vectors.sz[obj.obj_vectors.coords[pt0]]) / dlye;
                    dbul = (obj.obj_vectors.bsu[pt1] - obj.obj_vectors.bsu[pt0]) / dlye;
                    dbvl = (obj.obj_vectors.bsv[pt1] - obj.obj_vectors.bsv[pt0]) / dlye;
                    drl = (obj.obj_vectors.sr[pt1] - obj.obj_vectors.sr[pt0]) / dlye;
                    dgl = (obj.obj_vectors.sg[pt1] - obj.obj_vectors.sg[pt0]) / dlye;
                    dbluel = (obj.obj_vectors.sb[pt1] - obj.obj_vectors.sb[pt0]) / dlye;

                    dxl = ndxl;
                }
                xl = obj.obj_vectors.sx[obj.obj_vectors.coords[pt0]] +dxl;
                ul = obj.obj_vectors.su[pt0] +dul;
                vl = obj.obj_vectors.sv[pt0] +dvl;
                zl = obj.obj_vectors.sz[obj.obj_vectors.coords[pt0]] +dzl;
                bul = obj.obj_vectors.bsu[pt0] +dbul;
                bvl = obj.obj_vectors.bsv[pt0] +dbvl;
                rl = obj.obj_vectors.sr[pt0] + drl;
                gl = obj.obj_vectors.sg[pt0] + dgl;
                bluel = obj.obj_vectors.sb[pt0] + dbluel;

                // Each switch uses up one segment. At the bottom vertex both edges end on the same
                // row and both switches fire, so the count goes 2, then 1 at the middle vertex,
                // then -1, and the outer loop ends.
                --yscans_to_draw;
                point_left = point_left_temp;
            }


            // Mirror of the left switch: the right edge goes on to the previous index, wrapping 0
            // to 2.
            if (yo_int > yr_int) {

                int point_right_temp = point_right - 1;
                if (point_right_temp < 0) point_right_temp = 2;
                yr_int = (int) obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_right_temp]]];
                float drye = obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_right_temp]]] -
                        obj.obj_vectors.sy[obj.obj_vectors.coords[p[point_right]]] +1;
                int pt0 = p[point_right], pt1 = p[point_right_temp];

                if (drye != 0) {

                    float ndxr = (obj.obj_vectors.sx[obj.obj_vectors.coords[pt1]] -
                            obj.obj_vectors.sx[obj.obj_vectors.coords[pt0]]) / drye;
                    dur = (obj.obj_vectors.su[pt1] - obj.obj_vectors.su[pt0]) / drye;
                    dvr = (obj.obj_vectors.sv[pt1] - obj.obj_vectors.sv[pt0]) / drye;
                    dzr = (obj.obj_vectors.sz[obj.obj_vectors.coords[pt1]] -
                            obj.obj_vectors.sz[obj.obj_vectors.coords[pt0]]) / drye;
                    dbur = (obj.obj_vectors.bsu[pt1] - obj.obj_vectors.bsu[pt0]) / drye;
                    dbvr = (obj.obj_vectors.bsv[pt1] - obj.obj_vectors.bsv[pt0]) / drye;
                    drr = (obj.obj_vectors.sr[pt1] - obj.obj_vectors.sr[pt0]) / drye;
                    dgr = (obj.obj_vectors.sg[pt1] - obj.obj_vectors.sg[pt0]) / drye;
                    dbluer = (obj.obj_vectors.sb[pt1] - obj.obj_vectors.sb[pt0]) / drye;
                    dxr = ndxr;
                }

                // As on the left, the new right edge starts one step below its vertex.
                xr = obj.obj_vectors.sx[obj.obj_vectors.coords[pt0]] +dxr;
                ur = obj.obj_vectors.su[pt0] +dur;
                vr = obj.obj_vectors.sv[pt0] +dvr;
                zr = obj.obj_vectors.sz[obj.obj_vectors.coords[pt0]] +dzr;
                bur = obj.obj_vectors.bsu[pt0] +dbur;
                bvr = obj.obj_vectors.bsv[pt0] +dbvr;
                rr = obj.obj_vectors.sr[pt0] + drr;
                gr = obj.obj_vectors.sg[pt0] + dgr;
                bluer = obj.obj_vectors.sb[pt0] + dbluer;


                --yscans_to_draw;
                point_right = point_right_temp;
            }

        }
    }

    /********************************************************************
     * Scanline functions
     *******************************************************************/


    private static void draw_shaded_zbuffered_filtered_scanline (float sh_r0, float sh_r1, float sh_g0, float sh_g1, float sh_b0, float sh_b1,
                                                                 float x0, float x1, float u0, float u1, float v0, float v1, float z0, float z1,
                                                                 int y, float clip_x0, float clip_x1,
                                                                 framebuffer frame, texture texture, boolean filter) {

        // Draws row y of a textured, shaded triangle between x0 and x1 with a z-buffer test. The
        // end values arrive in the scaled form the polygon walker interpolates: u, v and shade are
        // divided by z to get true values, so they are perspective-correct at every 16th pixel and
        // linear in between. Each written pixel is texel colour plus shade as 0xRRGGBB, and its z
        // goes into zbuffer as a 32-bit fixed value.
        int[] t = texture.texels;
        int[] cb = frame.pixels;
        int[] zb = frame.zbuffer;
        // Per-row records shared by all scanline methods: xstart..xend is the x range drawn on
        // this row so far, zhigh the largest z drawn there, and the ex_ fields two covered extents
        // with start, end and smallest z. They are read here and written back after drawing.
        int frame_xstart = frame.xstart[y], frame_xend = frame.xend[y];

        float zc = frame.zhigh[y];
        int x1_ex = frame.ex_xstart[y],
            x2_ex = frame.ex_xend[y];
        float z_ex = frame.ex_zlow[y];

        int x1_ex2 = frame.ex_xstart2[y],
            x2_ex2 = frame.ex_xend2[y];
        float z_ex2 = frame.ex_zlow2[y];


        // Ends come in edge order, not screen order, so when x1 lies left of x0 all paired values
        // are swapped; everything below assumes x0 <= x1.
        if (x1 < x0) {
            float temp;

            temp = x0;
            x0 = x1;
            x1 = temp;

            temp = u0;
            u0 = u1;
            u1 = temp;

            temp = v0;
            v0 = v1;
            v1 = temp;

            temp = z0;
            z0 = z1;
            z1 = temp;

            // shade

            temp = sh_r0;
            sh_r0 = sh_r1;
            sh_r1 = temp;

            temp = sh_g0;
            sh_g0 = sh_g1;
            sh_g1 = temp;

            temp = sh_b0;
            sh_b0 = sh_b1;
            sh_b1 = temp;

        }

        // A row wholly right of clip_x1 or left of clip_x0 draws nothing and leaves the per-row
        // records untouched.
        if (!(x0 < clip_x1) || !(x1 >= clip_x0)) return;


        // merge the two extents when they overlap

        if (x2_ex <= x2_ex2) {
            // Extent 1 ends first; if it reaches extent 2's start the two touch or overlap, so
            // extent 1 takes extent 2's end, the smaller start and the smaller z, and extent 2 is
            // reset to the empty values (start 99999999, end -1, z 2147483647) that the growth
            // code after the loop tests for. Locals and frame fields change together so later
            // tests see the merged extent.
            if (x2_ex >= x1_ex2) {
                x2_ex = x2_ex2;
                frame.ex_xend[y] = frame.ex_xend2[y];

                if (x1_ex2 < x1_ex) {
                    x1_ex = x1_ex2;
                    frame.ex_xstart[y] = frame.ex_xstart2[y];
                }

                if (z_ex2 < z_ex) {
                    z_ex = z_ex2;
                    frame.ex_zlow[y] = frame.ex_zlow2[y];
                }

                frame.ex_xstart2[y] = 99999999;
                x1_ex2 = 99999999;
                frame.ex_xend2[y] = -1;
                x2_ex2 = -1;
                frame.ex_zlow2[y] = 2147483647;
                z_ex2 = 2147483647;
            }
        }

        else if (x2_ex2 >= x1_ex) {
            // Extent 2 ends later and reaches extent 1's start: extent 1 keeps its end, takes the
            // smaller start, and takes the smaller z only when its start changes; extent 2 is
            // emptied either way.
            if ((x1_ex2) < x1_ex) {
                x1_ex = x1_ex2;
                frame.ex_xstart[y] = frame.ex_xstart2[y];
                if (z_ex2 < z_ex) {
                    z_ex = z_ex2;
                    frame.ex_zlow[y] = frame.ex_zlow2[y];
                }
            }
            frame.ex_xstart2[y] = 99999999;
            x1_ex2 = 99999999;
            frame.ex_xend2[y] = -1;
            x2_ex2 = -1;
            frame.ex_zlow2[y] = 2147483647;
            z_ex2 = 2147483647;
        }


        // skip the whole scanline when it lies behind an extent
        if (  !((config.span_based_hsr && ((x1_ex <= x0) && (x2_ex >= x1)) && (z_ex >= z0) && (z_ex >= z1)) ||
                ((x1_ex2 <= x0) && (x2_ex2 >= x1)) && (z_ex2 >= z0) && (z_ex2 >= z1)) ) {

            // z is capped at 1 before the fixed-point conversion below, z times 2^32 minus 2^31,
            // so it stays at most the top of the int range; z 0.5 maps to about 0.
            if (z0 > 1) {
                z0 = 1;
            }

            if (z1 > 1) {
                z1 = 1;
            }

            // Clamped left-end z, kept for the extent and zhigh updates after the loop, because z0
            // itself is stepped while drawing.
            float z_first = z0;

            float dl = x1 - x0;
            float ds, dt, dz, dr, dg, db;

            // Per-pixel steps of the scaled values across the row. A row whose ends share one x
            // gets zero steps, so every pixel uses the left-end values.
            if (dl != 0) {
                float inv = 1 / dl;

                ds = (u1 - u0) * inv;
                dt = (v1 - v0) * inv;
                dz = (z1 - z0) / dl;
                dr = (sh_r1 - sh_r0) * inv;
                dg = (sh_g1 - sh_g0) * inv;
                db = (sh_b1 - sh_b0) * inv;
            }
            else {
                ds = 0;
                dt = 0;
                dz = 0;
                dr = 0;
                dg = 0;
                db = 0;
            }

            // A right end past the clip is pulled to the last visible column without changing u1,
            // v1 or z1; the exact-end step near the end of the span loop is then turned off, so
            // those values are not reached.
            if (x1 >= clip_x1) { // clip
                x1 = clip_x1 - 1;
            }
            // A left end before the clip moves every value forward by the clipped distance: x0
            // -3.5 with clip_x0 0 steps all values 3.5 pixels and snaps x0 to 0.
            if (x0 < clip_x0) {
                float diff = clip_x0 - x0;
                sh_r0 += diff * dr;
                sh_g0 += diff * dg;
                sh_b0 += diff * db;
                u0    += diff * ds;
                v0    += diff * dt;
                z0    += diff * dz;
                x0 = clip_x0; // snap
            }

            // row is the flat-array index of column 0 on this screen row. x is the last column
            // already drawn, so it starts one left of x_start.
            int row = y * frame.width;
            int x_start = (int) x0;
            int x = x_start - 1;
            int x_end = (int) x1;
            // Full spans are 16 pixels. The scales turn the change over a whole span into a
            // per-pixel step with 18 fractional bits: 262144 / 16 = 16384 for texture and shade,
            // and 2^32 / 16 for z.
            int sp = 16;    // span length
            float tex_scale = 16384.0F;
            float shade_scale = 16384.0F;
            float z_scale = 2.6843546E08F;

            // Change of each scaled value over one full 16-pixel span.
            float span_ds = 16 * ds;
            float span_dt = 16 * dt;
            float span_dz = 16 * dz;
            float span_dr = 16 * dr;
            float span_dg = 16 * dg;
            float span_db = 16 * db;

            float inv_z = 1 / z0;

            // True values at the first span start: each scaled value divided by z.
            float u = u0 * inv_z;
            float v = v0 * inv_z;
            float r = sh_r0 * inv_z;
            float g = sh_g0 * inv_z;
            float b = sh_b0 * inv_z;

            byte shifter = texture.shifter;

            // Shade converted to 18 fractional bits (262144 = 1 << 18), which the >> 18 in the
            // pixel loops reads back; shade 10.5 becomes 2752512.
            int r_fix = (int) (r * 262144.0);
            int g_fix = (int) (g * 262144.0);
            int b_fix = (int) (b * 262144.0);
            // z in 0..1 is spread over the int range: z 0.25 gives about -1073741824. The depth
            // tests keep the larger value, so larger z is drawn in front.
            int z_fix = (int) (z0 * 4.2949673E09F + -2.1474836E09F);

            // u and v are bounded to 0..xend and 0..yend before conversion; the same bounds are
            // applied at every span end.
            if (u > texture.xend) {
                u = texture.xend;
            }
            else if (u < 0) {
                u = 0;
            }
            if (v > texture.yend) {
                v = texture.yend;
            }
            else if (v < 0) {
                v = 0;
            }

            int u_fix = (int) (u * 262144.0);
            int v_fix = (int) (v * 262144.0);

            // per-row dither offsets for the filtered texel lookup
            int odd_row = y & 1;
            // Even rows get dither_a = 1 << 17, half a texel, and dither_b = 0; odd rows the
            // reverse.
            int dither_a = (1 - odd_row) << 17;
            int dither_b = odd_row << 17;

            // Each pass draws one span from seg_start to x, at most sp pixels long.
            do {
                int seg_start = x + 1;
                x += sp;

                if (x > x_end) {    // last, shorter span
                    // sp shrinks to the pixels actually left, and the span changes and scales are
                    // recomputed for that length. Example: x_end 40 and seg_start 32 give x 47, sp
                    // 16 - 7 = 9 and a texture scale of 262144 / 9.
                    sp -= x - x_end;
                    x = x_end;

                    span_ds = sp * ds;
                    span_dt = sp * dt;
                    span_dz = sp * dz;
                    span_dr = sp * dr;
                    span_dg = sp * dg;
                    span_db = sp * db;

                    // sp is 0 only on a first span where x_end is x_start - 1, which happens when
                    // x1 is clipped just left of a fractional x0; forcing 1 keeps the divisions
                    // below finite.
                    if (sp == 0) sp = 1;

                    shade_scale = 262144.0F / sp;
                    tex_scale = shade_scale;
                    z_scale = 4.2949673E09F / sp;
                }

                // On the final span of an unclipped row, u, v and z step by the exact remaining
                // difference, so the row ends on the right-end values rather than on accumulated
                // span steps; the shades keep their regular steps.
                if ((x1 < clip_x1 - 1) && (x == x_end)) {
                    span_ds = u1 - u0;
                    span_dt = v1 - v0;
                    span_dz = z1 - z0;
                }

                // z at the span start, needed for the z step and for the hidden-span and optiZ
                // tests.
                float z_prev = z0;

                u0 += span_ds;
                v0 += span_dt;
                z0 += span_dz;
                sh_r0 += span_dr;
                sh_g0 += span_dg;
                sh_b0 += span_db;

                // perspective division at the span end
                inv_z = 1 / z0;

                float u_next = u0 * inv_z;
                float v_next = v0 * inv_z;
                float r_next = sh_r0 * inv_z;
                float g_next = sh_g0 * inv_z;
                float b_next = sh_b0 * inv_z;

                // Span-end values are bounded to the texture the same way as the start values.
                if (u_next > texture.xend) {
                    u_next = texture.xend;
                }
                else if (u_next < 0) u_next = 0;

                if (v_next > texture.yend) {
                    v_next = texture.yend;
                }
                else if (v_next < 0) v_next = 0;

                // Per-pixel fixed-point steps from the true values at both span ends; the scale
                // already contains the 1/sp factor. Example: u from 10 to 12 over a 16-pixel span
                // gives 16384 * 2 = 32768, an eighth of a texel per pixel.
                int dz_fix = (int) (z_scale * (z0 - z_prev));
                int du_fix = (int) (tex_scale * (u_next - u));
                int dv_fix = (int) (tex_scale * (v_next - v));
                int dr_fix = (int) (shade_scale * (r_next - r));
                int dg_fix = (int) (shade_scale * (g_next - g));
                int db_fix = (int) (shade_scale * (b_next - b));

                // A span is hidden when it lies inside one extent whose smallest z is at least the
                // span's z at both ends, since the depth test would reject all of it.
                if (config.span_based_hsr && ((x1_ex <= seg_start) && (x2_ex >= x) && (z_ex >= z_prev) && (z_ex >= z0)
                        || (x1_ex2 <= seg_start) && (x2_ex2 >= x) && (z_ex2 >= z_prev) && (z_ex2 >= z0))) {
                    // span is hidden, only step the interpolants
                    if (x != x_end) {
                        // Values skip the whole span at once; the last span needs no stepping
                        // because nothing follows it.
                        z_fix += sp * dz_fix;
                        u_fix += sp * du_fix;
                        v_fix += sp * dv_fix;
                        r_fix += sp * dr_fix;
                        g_fix += sp * dg_fix;
                        b_fix += sp * db_fix;
                    }
                }
                else {
                    // Array index of the span's last pixel; the pixel loops run src from seg_start
                    // + row up to it.
                    int last = x + row;

                    // With filtering allowed, a span whose u step is under 0.75 texel per pixel
                    // and whose v step is at most 0.75 (196608 = 0.75 * 262144) turns filtering
                    // on, and it then stays on for the rest of the row; DoFilter off forces it
                    // off.
                    if (config.DoFilter) {
                        if (!filter && (Math.abs(du_fix) < 196608) && (Math.abs(dv_fix) <= 196608)) filter = true;
                    } else {
                        filter = false;
                    }

                    if (filter) {
                        // pmask starts from the parity of the first column and flips every pixel,
                        // so the sample pattern follows screen x and is the same whichever span a
                        // pixel falls in.
                        int pmask = seg_start & 1;

                        // optiZ path writes without reading the z-buffer when the span lies
                        // outside the x range already drawn on this row, or when its z at both
                        // ends is at least zhigh, the largest z drawn on the row.
                        if (config.optiZ && (frame_xstart >= x || frame_xend <= seg_start || z_prev >= zc && z0 >= zc)) {
                            for (int src = seg_start + row; src <= last; src++) {
                                int ul, vt;
                                if (pmask != 0) {
                                    // Odd columns sample a quarter texel (65536) plus dither_a to
                                    // the right and dither_a down; even columns dither_b to the
                                    // right and a quarter texel plus dither_b down. On an even row
                                    // an odd column samples u + 0.75 and v + 0.5 texel, an even
                                    // column u + 0 and v + 0.25.
                                    ul = u_fix + 65536 + dither_a;
                                    vt = v_fix + dither_a;
                                }
                                else {
                                    ul = u_fix + dither_b;
                                    vt = v_fix + 65536 + dither_b;
                                }
                                pmask ^= 1;
                                // Texel index is integer u plus integer v shifted left by the
                                // texture's shifter, so one texel row is 1 << shifter entries
                                // wide.
                                int texel = t[(ul >> 18) + ((vt >> 18) << shifter)];

                                // The integer part of the shade, r_fix >> 18, is added to the
                                // channel and may be negative.
                                int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18);
                                int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18);
                                int my_b = (texel & 0xff) + (b_fix >> 18);

                                // Out-of-range channels are clamped by sign: a negative sum has
                                // its top bits set, so (my_r >> 28) & 8 is 8 and 255 >> 8 gives 0,
                                // while a sum above 255 gives 0 there and becomes 255. Example:
                                // -12 becomes 0, 300 becomes 255.
                                if ((my_r & ~0xff) != 0) {
                                    my_r = 255 >> ((my_r >> 28) & 8);
                                }
                                if ((my_g & ~0xff) != 0) {
                                    my_g = 255 >> ((my_g >> 28) & 8);
                                }
                                if ((my_b & ~0xff) != 0) {
                                    my_b = 255 >> ((my_b >> 28) & 8);
                                }

                                // Pixel stored as 0xRRGGBB with the top byte 0; on this path z is
                                // written without any test.
                                cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                zb[src] = z_fix;

                                // Every value steps once per pixel with the step fixed for this
                                // span.
                                u_fix += du_fix;
                                v_fix += dv_fix;
                                r_fix += dr_fix;
                                g_fix += dg_fix;
                                b_fix += db_fix;
                                z_fix += dz_fix;
                            }
                        }
                        else {
                            for (int src = seg_start + row; src <= last; src++) {
                                // Depth-tested filtered path: a pixel is written only when its z
                                // is larger than the stored one, while pmask and all values
                                // advance for rejected pixels too, so later pixels keep their
                                // positions.
                                if (zb[src] < z_fix) {
                                    int ul, vt;
                                    if (pmask != 0) {
                                        ul = u_fix + 65536 + dither_a;
                                        vt = v_fix + dither_a;
                                    }
                                    else {
                                        ul = u_fix + dither_b;
                                        vt = v_fix + 65536 + dither_b;
                                    }
                                    int texel = t[(ul >> 18) + ((vt >> 18) << shifter)];

                                    int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18);
                                    int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18);
                                    int my_b = (texel & 0xff) + (b_fix >> 18);

                                    if ((my_r & ~0xff) != 0) {
                                        my_r = 255 >> ((my_r >> 28) & 8);
                                    }
                                    if ((my_g & ~0xff) != 0) {
                                        my_g = 255 >> ((my_g >> 28) & 8);
                                    }
                                    if ((my_b & ~0xff) != 0) {
                                        my_b = 255 >> ((my_b >> 28) & 8);
                                    }

                                    cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                    zb[src] = z_fix;
                                }

                                pmask ^= 1;
                                u_fix += du_fix;
                                v_fix += dv_fix;
                                r_fix += dr_fix;
                                g_fix += dg_fix;
                                b_fix += db_fix;
                                z_fix += dz_fix;
                            }
                        }
                    }
                    else if (config.optiZ && (frame_xstart >= x || frame_xend <= seg_start || z_prev >= zc && z0 >= zc)) {
                        // Unfiltered optiZ path: nearest texel at truncated u and v, written
                        // without reading the z-buffer.
                        for (int src = seg_start + row; src <= last; src++) {
                            int texel = t[(u_fix >> 18) + ((v_fix >> 18) << shifter)];

                            int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18);
                            int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18);
                            int my_b = (texel & 0xff) + (b_fix >> 18);

                            if ((my_r & ~0xff) != 0) {
                                my_r = 255 >> ((my_r >> 28) & 8);
                            }
                            if ((my_g & ~0xff) != 0) {
                                my_g = 255 >> ((my_g >> 28) & 8);
                            }
                            if ((my_b & ~0xff) != 0) {
                                my_b = 255 >> ((my_b >> 28) & 8);
                            }

                            cb[src] = my_b | (my_g << 8) | (my_r << 16);
                            zb[src] = z_fix;

                            u_fix += du_fix;
                            v_fix += dv_fix;
                            r_fix += dr_fix;
                            g_fix += dg_fix;
                            b_fix += db_fix;
                            z_fix += dz_fix;
                        }
                    }
                    else {
                        // Unfiltered depth-tested path, otherwise the same as the one above.
                        for (int src = seg_start + row; src <= last; src++) {
                            if (zb[src] < z_fix) {
                                int texel = t[(u_fix >> 18) + ((v_fix >> 18) << shifter)];

                                int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18);
                                int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18);
                                int my_b = (texel & 0xff) + (b_fix >> 18);

                                if ((my_r & ~0xff) != 0) {
                                    my_r = 255 >> ((my_r >> 28) & 8);
                                }
                                if ((my_g & ~0xff) != 0) {
                                    my_g = 255 >> ((my_g >> 28) & 8);
                                }
                                if ((my_b & ~0xff) != 0) {
                                    my_b = 255 >> ((my_b >> 28) & 8);
                                }

                                cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                zb[src] = z_fix;
                            }

                            u_fix += du_fix;
                            v_fix += dv_fix;
                            r_fix += dr_fix;
                            g_fix += dg_fix;
                            b_fix += db_fix;
                            z_fix += dz_fix;
                        }
                    }
                }

                // End-of-span true values become the next span's start values, so the division by
                // z happens once per span.
                u = u_next;
                v = v_next;
                r = r_next;
                g = g_next;
                b = b_next;
            }
            while (x < x_end);

            // grow the extents by the drawn span
            boolean extended = false;
            // Extent 1 takes the drawn start when the row reaches it from the left or when the
            // extent is empty (start 99999999); its smallest z then drops to the smaller of
            // z_first and z1.
            if ((x_start < x1_ex) && (x_end >= x1_ex) || (x1_ex == 99999999)) {
                frame.ex_xstart[y] = x_start;
                if (z_ex > z_first) {
                    frame.ex_zlow[y] = z_first;
                }
                if (frame.ex_zlow[y] > z1) {
                    frame.ex_zlow[y] = z1;
                }
                extended = true;
            }
            // The same for the extent end, which moves to x_end when the row runs past it from
            // inside or when the extent is empty (end -1).
            if ((x_end > x2_ex) && (x0 <= x2_ex) || (x2_ex == -1)) {
                frame.ex_xend[y] = x_end;
                if (frame.ex_zlow[y] > z1) {
                    frame.ex_zlow[y] = z1;
                }
                if (frame.ex_zlow[y] > z_first) {
                    frame.ex_zlow[y] = z_first;
                }
                extended = true;
            }
            // Extent 2 grows by the same rules only when extent 1 did not grow, so a row apart
            // from extent 1 starts or grows the second extent.
            if (!extended) {
                if ((x_start < x1_ex2) && (x_end >= x1_ex2) || (x1_ex2 == 99999999)) {
                    frame.ex_xstart2[y] = x_start;
                    if (z_ex2 > z_first) {
                        frame.ex_zlow2[y] = z_first;
                    }
                    if (frame.ex_zlow2[y] > z1) {
                        frame.ex_zlow2[y] = z1;
                    }
                }
                if ((x_end > x2_ex2) && (x0 <= x2_ex2) || (x2_ex2 == -1)) {
                    frame.ex_xend2[y] = x_end;
                    if (frame.ex_zlow2[y] > z1) {
                        frame.ex_zlow2[y] = z1;
                    }
                    if (frame.ex_zlow2[y] > z_first) {
                        frame.ex_zlow2[y] = z_first;
                    }
                }
            }

            // The row's drawn range widens to include this row, which later optiZ tests compare
            // spans against.
            if (x0 < frame_xstart) {
                frame.xstart[y] = x_start;
            }

            if (x_end > frame_xend) {
                frame.xend[y] = x_end;
            }

            // zhigh is raised to the larger end z of this row when it exceeds the stored value.
            if (z1 < z_first) {
                z1 = z_first;
            }

            if (z1 > zc) {
                frame.zhigh[y] = z1;
            }
        }
    }

    /**
     * Same row walk as the plain scanline with bump coordinates interpolated alongside. Each pixel
     * reads the bump map at the bump coordinates, uses that value to offset the colour texture
     * lookup, and adds the base map entry at the same bump index to texel and shade. The base map
     * is indexed with the bump map's shifter, so both need the same layout.
     */
    private static void draw_shaded_zbuffered_filtered_bumpmapped_blended_scanline(float sh_r0, float sh_r1, float sh_g0, float sh_g1, float sh_b0, float sh_b1, float x0, float x1, float u0, float u1, float v0, float v1, float z0, float z1, int y, float clip_x0, float clip_x1, framebuffer frame, texture texture, boolean filter, float bump_u0, float bump_u1, float bump_v0, float bump_v1, texture bump_texture, texture base_texture) {
        int[] t = texture.texels;
        int[] tb = bump_texture.texels;
        int[] tb2 = base_texture.texels;
        int[] cb = frame.pixels;
        int[] zb = frame.zbuffer;
        int frame_xstart = frame.xstart[y], frame_xend = frame.xend[y];
        float zc;
        int x1_ex, x2_ex, x1_ex2, x2_ex2;
        float z_ex, z_ex2;

        // extent

        zc = frame.zhigh[y];
        // The same per-row records as in the plain scanline, copied into locals so the merge below
        // can update locals and frame fields together.
        x1_ex = frame.ex_xstart[y];
        x2_ex = frame.ex_xend[y];
        z_ex = frame.ex_zlow[y];
        x1_ex2 = frame.ex_xstart2[y];
        x2_ex2 = frame.ex_xend2[y];
        z_ex2 = frame.ex_zlow2[y];

        // Swap to screen order, bump coordinates included, so that x0 <= x1 afterwards.
        if (x1 < x0) {
            float temp;

            temp = x0;
            x0 = x1;
            x1 = temp;

            temp = u0;
            u0 = u1;
            u1 = temp;

            temp = v0;
            v0 = v1;
            v1 = temp;

            temp = z0;
            z0 = z1;
            z1 = temp;

            temp = bump_u0;
            bump_u0 = bump_u1;
            bump_u1 = temp;

            temp = bump_v0;
            bump_v0 = bump_v1;
            bump_v1 = temp;

            temp = sh_r0;
            sh_r0 = sh_r1;
            sh_r1 = temp;

            temp = sh_g0;
            sh_g0 = sh_g1;
            sh_g1 = temp;

            temp = sh_b0;
            sh_b0 = sh_b1;
            sh_b1 = temp;
        }

        // A row outside both clip limits draws nothing and changes no record.
        if (!(x0 < clip_x1) || !(x1 >= clip_x0)) return;

        // Same extent merge as the plain scanline: touching extents join in extent 1 and extent 2
        // returns to its empty values.
        if (x2_ex <= x2_ex2) {
            if (x2_ex >= x1_ex2) {
                x2_ex = x2_ex2;
                frame.ex_xend[y] = frame.ex_xend2[y];
                if (x1_ex2 < x1_ex) {
                    x1_ex = x1_ex2;
                    frame.ex_xstart[y] = frame.ex_xstart2[y];
                }
                if (z_ex2 < z_ex) {
                    z_ex = z_ex2;
                    frame.ex_zlow[y] = frame.ex_zlow2[y];
                }
                frame.ex_xstart2[y] = 99999999;
                x1_ex2 = 99999999;
                frame.ex_xend2[y] = -1;
                x2_ex2 = -1;
                frame.ex_zlow2[y] = 2147483647;
                z_ex2 = 2147483647;
            }
        }
        else if (x2_ex2 >= x1_ex) {
            if (x1_ex2 < x1_ex) {
                x1_ex = x1_ex2;
                frame.ex_xstart[y] = frame.ex_xstart2[y];
                if (z_ex2 < z_ex) {
                    z_ex = z_ex2;
                    frame.ex_zlow[y] = frame.ex_zlow2[y];
                }
            }
            frame.ex_xstart2[y] = 99999999;
            x1_ex2 = 99999999;
            frame.ex_xend2[y] = -1;
            x2_ex2 = -1;
            frame.ex_zlow2[y] = 2147483647;
            z_ex2 = 2147483647;
        }


        // Whole-row skip when the row lies inside an extent whose smallest z is at least the row's
        // z at both ends.
        if (!((config.span_based_hsr && ((x1_ex <= x0) && (x2_ex >= x1)) && (z_ex >= z0) && (z_ex >= z1)) ||
                ((x1_ex2 <= x0) && (x2_ex2 >= x1)) && (z_ex2 >= z0) && (z_ex2 >= z1))) {

            // z capped at 1 so the fixed-point z stays within the int range.
            if (z0 > 1) {
                z0 = 1;
            }

            if (z1 > 1) {
                z1 = 1;
            }

            // z_first keeps the clamped left-end z for the bookkeeping after the loop.
            float dl = x1 - x0;
            float z_first = z0;
            float du, dv, dbu, dbv, dz, dr, dg, db;

            // dbu and dbv step the bump coordinates across the row alongside the colour texture; a
            // zero-width row sets every step to 0.
            if (dl != 0) {
                float inv = 1 / dl;
                du = (u1 - u0) * inv;
                dv = (v1 - v0) * inv;
                dbu = (bump_u1 - bump_u0) * inv;
                dbv = (bump_v1 - bump_v0) * inv;
                dz = (z1 - z0) / dl;
                dr = (sh_r1 - sh_r0) * inv;
                dg = (sh_g1 - sh_g0) * inv;
                db = (sh_b1 - sh_b0) * inv;
            } else {
                du = 0;
                dv = 0;
                dz = 0;
                dr = 0;
                dg = 0;
                db = 0;
                dbu = 0;
                dbv = 0;
            }

            // Right end pulled to the last visible column; the left end below is moved with all
            // eight stepped values.
            if (x1 >= clip_x1) {
                x1 = clip_x1 - 1;
            }

            if (x0 < clip_x0) {
                float diff = clip_x0 - x0;
                sh_r0 += diff * dr;
                sh_g0 += diff * dg;
                sh_b0 += diff * db;
                u0 += diff * du;
                v0 += diff * dv;
                bump_u0 += diff * dbu;
                bump_v0 += diff * dbv;
                z0 += diff * dz;
                x0 = clip_x0;
            }

            // Same span setup as the plain scanline: 16-pixel spans and 18-bit fixed-point steps,
            // with two extra stepped values for the bump coordinates.
            int row = y * frame.width;
            int x_start = (int) x0;
            int x = x_start - 1;
            int x_end = (int) x1;
            int sp = 16;
            float tex_scale = 16384.0F;
            float shade_scale = 16384.0F;
            float z_scale = 2.6843546E08F;

            float span_du = 16 * du;
            float span_dv = 16 * dv;
            float span_dz = 16 * dz;
            float span_dr = 16 * dr;
            float span_dg = 16 * dg;
            float span_db = 16 * db;
            float span_dbu = 16 * dbu;
            float span_dbv = 16 * dbv;

            float inv_z = 1 / z0;

            float u = u0 * inv_z;
            float v = v0 * inv_z;
            float bu = bump_u0 * inv_z;
            float bv = bump_v0 * inv_z;
            float r = sh_r0 * inv_z;
            float g = sh_g0 * inv_z;
            float b = sh_b0 * inv_z;

            // Two row widths: shifter for the colour texture and bump_shifter for the bump map,
            // which the base map also uses.
            byte shifter = texture.shifter;

            byte bump_shifter = bump_texture.shifter;

            // Shade and texture positions use 18 fractional bits, 262144 = 1 << 18.
            int r_fix = (int) (r * 262144);
            int g_fix = (int) (g * 262144);
            int b_fix = (int) (b * 262144);
            int z_fix = (int) (z0 * 4.2949673E09F + -2.1474836E09F);

            if (u > texture.xend) {
                u = texture.xend;
            } else if (u < 0) {
                u = 0;
            }
            if (v > texture.yend) {
                v = texture.yend;
            } else if (v < 0) {
                v = 0;
            }

            int u_fix = (int) (u * 262144);
            int v_fix = (int) (v * 262144);

            // Bump coordinates are bounded by the bump texture's own limits, not the colour
            // texture's.
            if (bu > bump_texture.xend) {
                bu = bump_texture.xend;
            } else if (bu < 0) {
                bu = 0;
            }

            if (bv > bump_texture.yend) {
                bv = bump_texture.yend;
            } else if (bv < 0) {
                bv = 0;
            }

            // Bump position in the same 18-bit fixed point as u and v.
            int bu_fix = (int) (bu * 262144);
            int bv_fix = (int) (bv * 262144);

            // per-row dither offsets for the filtered texel lookup
            int odd_row = y & 1;
            // Same per-row dither as the plain scanline: half a texel on one of the two offsets,
            // chosen by row parity.
            int dither_a = (1 - odd_row) << 17;
            int dither_b = odd_row << 17;

            do {
                int seg_start = x + 1;
                x += sp;

                // Shorter last span: sp drops to the columns left and every span change, bump
                // included, is rescaled.
                if (x > x_end) {
                    sp -= x - x_end;
                    x = x_end;

                    span_du = sp * du;
                    span_dv = sp * dv;
                    span_dbu = sp * dbu;
                    span_dbv = sp * dbv;
                    span_dz = sp * dz;
                    span_dr = sp * dr;
                    span_dg = sp * dg;
                    span_db = sp * db;

                    if (sp == 0) sp = 1;

                    // Integer division here, since both operands are ints: sp 9 gives 29127.
                    shade_scale = 262144 / sp;
                    tex_scale = shade_scale;
                    z_scale = 4.2949673E09F / sp;
                }


                // Exact-end step on an unclipped final span now also covers the bump coordinates.
                if ((x1 < clip_x1 - 1) && (x == x_end)) {
                    span_du = u1 - u0;
                    span_dv = v1 - v0;
                    span_dz = z1 - z0;
                    span_dbu = bump_u1 - bump_u0;
                    span_dbv = bump_v1 - bump_v0;
                }

                // Span-start z for the z step and the hidden-span and optiZ tests.
                float z_prev = z0;

                u0 += span_du;
                v0 += span_dv;
                bump_u0 += span_dbu;
                bump_v0 += span_dbv;
                z0 += span_dz;
                sh_r0 += span_dr;
                sh_g0 += span_dg;
                sh_b0 += span_db;

                // perspective division at the span end
                inv_z = 1 / z0;

                float u_next = u0 * inv_z;
                float v_next = v0 * inv_z;
                float bu_next = bump_u0 * inv_z;
                float bv_next = bump_v0 * inv_z;
                float r_next = sh_r0 * inv_z;
                float g_next = sh_g0 * inv_z;
                float b_next = sh_b0 * inv_z;

                // All four span-end coordinates are bounded, each to its own texture.
                if (u_next > texture.xend) {
                    u_next = texture.xend;
                } else if (u_next < 0) u_next = 0;

                if (v_next > texture.yend) {
                    v_next = texture.yend;
                } else if (v_next < 0) v_next = 0;

                if (bu_next > bump_texture.xend) {
                    bu_next = bump_texture.xend;
                } else if (bu_next < 0) bu_next = 0;

                if (bv_next > bump_texture.yend) {
                    bv_next = bump_texture.yend;
                } else if (bv_next < 0) bv_next = 0;

                // Fixed-point per-pixel steps from true values at both span ends.
                int dz_fix = (int) (z_scale * (z0 - z_prev));
                int du_fix = (int) (tex_scale * (u_next - u));
                int dv_fix = (int) (tex_scale * (v_next - v));
                // Bump steps use the colour texture's scale, tex_scale, which holds the same 1/sp
                // factor.
                int dbu_fix = (int) (tex_scale * (bu_next - bu));
                int dbv_fix = (int) (tex_scale * (bv_next - bv));
                int dr_fix = (int) (shade_scale * (r_next - r));
                int dg_fix = (int) (shade_scale * (g_next - g));
                int db_fix = (int) (shade_scale * (b_next - b));

                // Hidden span inside an extent at least as near at both ends: only the values
                // advance.
                if (config.span_based_hsr && ((x1_ex <= seg_start) && (x2_ex >= x) && (z_ex >= z_prev) && (z_ex >= z0)
                        || (x1_ex2 <= seg_start) && (x2_ex2 >= x) && (z_ex2 >= z_prev) && (z_ex2 >= z0))) {
                    // span is hidden, only step the interpolants
                    if (x != x_end) {
                        // The last span needs no stepping because nothing follows it.
                        z_fix += sp * dz_fix;
                        u_fix += sp * du_fix;
                        v_fix += sp * dv_fix;
                        bu_fix += sp * dbu_fix;
                        bv_fix += sp * dbv_fix;
                        r_fix += sp * dr_fix;
                        g_fix += sp * dg_fix;
                        b_fix += sp * db_fix;
                    }
                } else {
                    // Array index of the span's last pixel.
                    int last = x + row;

                    // Filtering turns on when either the colour coordinates or the bump
                    // coordinates move less than about 0.75 texel per pixel.
                    if (config.DoFilter) {
                        if (!filter && (Math.abs(du_fix) < 196608) && (Math.abs(dv_fix) <= 196608)) {
                            filter = true;
                        }
                        if (!filter && (Math.abs(dbu_fix) < 196608) && (Math.abs(dbv_fix) <= 196608)) {
                            filter = true;
                        }
                    } else {
                        filter = false;
                    }

                    if (filter) {
                        // Pixel parity sets the starting sample offset, as in the plain scanline.
                        int pmask = seg_start & 1;

                        // optiZ path: no z-buffer read when the span is outside the row's drawn
                        // range or at least as near as zhigh at both ends.
                        if (config.optiZ && (frame_xstart >= x || frame_xend <= seg_start || z_prev >= zc && z0 >= zc)) {
                            for (int src = seg_start + row; src <= last; src++) {
                                int ul, vt, bumpu, bumpv;

                                if (pmask != 0) {
                                    ul = u_fix + 65536 + dither_a;
                                    vt = v_fix + dither_a;
                                    // Bump coordinates take the same per-pixel sample offsets as u
                                    // and v.
                                    bumpu = bu_fix + 65536 + dither_a;
                                    bumpv = bv_fix + dither_a;
                                }
                                else {
                                    ul = u_fix + dither_b;
                                    vt = v_fix + 65536 + dither_b;
                                    bumpu = bu_fix + dither_b;
                                    bumpv = bv_fix + 65536 + dither_b;
                                }

                                pmask ^= 1;

                                // One index reads both the bump value and the base colour, so both
                                // maps are addressed with the bump coordinates.
                                int bump_index = (bumpu >> 18) + ((bumpv >> 18) << bump_shifter);
                                int bumpvalue = tb[bump_index];
                                int basecolor = tb2[bump_index];
                                // the bump map offsets the texture lookup
                                int tex_index = (ul >> 18) - 128 + (bumpvalue >> 8)
                                        + (((vt >> 18) - 128 + (bumpvalue & 0xff)) << shifter);

                                // Bits above the low byte of the bump value shift u, and the low
                                // byte shifts v, each less 128, so 128 means no shift. Example:
                                // bump value 0x8A7C moves u by 138 - 128 = 10 and v by 124 - 128 =
                                // -4 texels. The sum is clamped into 0..int_size - 1, so shifts
                                // past an edge stick to the array ends.
                                if (tex_index < 0) {
                                    tex_index = 0;
                                } else if (tex_index >= texture.int_size) {
                                    tex_index = texture.int_size - 1;
                                }

                                int texel = t[tex_index];

                                // Base colour is added per channel on top of texel and shade
                                // before clamping, so bright bases saturate at 255.
                                int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18) + ((basecolor >> 16) & 0xff);
                                int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18) + ((basecolor >> 8) & 0xff);
                                int my_b = (texel & 0xff) + (b_fix >> 18) + (basecolor & 0xff);

                                if ((my_r & ~0xff) != 0) {
                                    my_r = 255 >> ((my_r >> 28) & 8);
                                }
                                if ((my_g & ~0xff) != 0) {
                                    my_g = 255 >> ((my_g >> 28) & 8);
                                }
                                if ((my_b & ~0xff) != 0) {
                                    my_b = 255 >> ((my_b >> 28) & 8);
                                }

                                // Stored as 0xRRGGBB and z written without a test on this path.
                                cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                zb[src] = z_fix;

                                u_fix += du_fix;
                                v_fix += dv_fix;
                                bu_fix += dbu_fix;
                                bv_fix += dbv_fix;
                                r_fix += dr_fix;
                                g_fix += dg_fix;
                                b_fix += db_fix;
                                z_fix += dz_fix;
                            }
                        }

                        else {

                            for (int src = seg_start + row; src <= last; src++) {
                                // Depth-tested filtered path; pmask and all values advance for
                                // rejected pixels as well.
                                if (zb[src] < z_fix) {
                                    int ul, vt, bumpu, bumpv;

                                    if (pmask != 0) {
                                        ul = u_fix + 65536 + dither_a;
                                        vt = v_fix + dither_a;
                                        bumpu = bu_fix + 65536 + dither_a;
                                        bumpv = bv_fix + dither_a;
                                    } else {
                                        ul = u_fix + dither_b;
                                        vt = v_fix + 65536 + dither_b;
                                        bumpu = bu_fix + dither_b;
                                        bumpv = bv_fix + 65536 + dither_b;
                                    }

                                    // Same shared index for bump value and base colour as in the
                                    // optiZ path above.
                                    int bump_index = (bumpu >> 18) + ((bumpv >> 18) << bump_shifter);
                                    int bumpvalue = tb[bump_index];
                                    int basecolor = tb2[bump_index];
                                    int tex_index = (ul >> 18) - 128 + (bumpvalue >> 8)
                                            + (((vt >> 18) - 128 + (bumpvalue & 0xff)) << shifter);

                                    if (tex_index < 0) {
                                        tex_index = 0;
                                    } else if (tex_index >= texture.int_size) {
                                        tex_index = texture.int_size - 1;
                                    }

                                    int texel = t[tex_index];

                                    int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18) + ((basecolor >> 16) & 0xff);
                                    int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18) + ((basecolor >> 8) & 0xff);
                                    int my_b = (texel & 0xff) + (b_fix >> 18) + (basecolor & 0xff);

                                    if ((my_r & ~0xff) != 0) {
                                        my_r = 255 >> ((my_r >> 28) & 8);
                                    }
                                    if ((my_g & ~0xff) != 0) {
                                        my_g = 255 >> ((my_g >> 28) & 8);
                                    }
                                    if ((my_b & ~0xff) != 0) {
                                        my_b = 255 >> ((my_b >> 28) & 8);
                                    }

                                    cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                    zb[src] = z_fix;
                                }

                                pmask ^= 1;
                                u_fix += du_fix;
                                v_fix += dv_fix;
                                bu_fix += dbu_fix;
                                bv_fix += dbv_fix;
                                r_fix += dr_fix;
                                g_fix += dg_fix;
                                b_fix += db_fix;
                                z_fix += dz_fix;
                            }
                        }
                    } else if (config.optiZ && (frame_xstart >= x || frame_xend <= seg_start || z_prev >= zc && z0 >= zc)) {
                        // Unfiltered optiZ path: truncated bump and texture coordinates, no
                        // z-buffer read.
                        for (int src = seg_start + row; src <= last; src++) {
                            int bump_index = (bu_fix >> 18) + ((bv_fix >> 18) << bump_shifter);
                            int bumpvalue = tb[bump_index];
                            int basecolor = tb2[bump_index];
                            int tex_index = (u_fix >> 18) - 128 + (bumpvalue >> 8)
                                    + (((v_fix >> 18) - 128 + (bumpvalue & 0xff)) << shifter);
                            // The same clamp as the filtered paths, checked in the opposite order
                            // with the same result.
                            if (tex_index >= texture.int_size) {
                                tex_index = texture.int_size - 1;
                            }
                            else if (tex_index < 0) tex_index = 0;

                            int texel = t[tex_index];

                            int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18) + ((basecolor >> 16) & 0xff);
                            int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18) + ((basecolor >> 8) & 0xff);
                            int my_b = (texel & 0xff) + (b_fix >> 18) + (basecolor & 0xff);

                            if ((my_r & ~0xff) != 0) {
                                my_r = 255 >> ((my_r >> 28) & 8);
                            }
                            if ((my_g & ~0xff) != 0) {
                                my_g = 255 >> ((my_g >> 28) & 8);
                            }
                            if ((my_b & ~0xff) != 0) {
                                my_b = 255 >> ((my_b >> 28) & 8);
                            }

                            cb[src] = my_b | (my_g << 8) | (my_r << 16);
                            zb[src] = z_fix;

                            u_fix += du_fix;
                            v_fix += dv_fix;
                            bu_fix += dbu_fix;
                            bv_fix += dbv_fix;
                            r_fix += dr_fix;
                            g_fix += dg_fix;
                            b_fix += db_fix;
                            z_fix += dz_fix;
                        }
                    }

                    else {
                        // Unfiltered depth-tested path.
                        for (int src = seg_start + row; src <= last; src++) {
                            if (zb[src] < z_fix) {
                                int bump_index = (bu_fix >> 18) + ((bv_fix >> 18) << bump_shifter);
                                int bumpvalue = tb[bump_index];
                                int basecolor = tb2[bump_index];
                                int tex_index = (u_fix >> 18) - 128 + (bumpvalue >> 8)
                                        + (((v_fix >> 18) - 128 + (bumpvalue & 0xff)) << shifter);

                                if (tex_index >= texture.int_size) {
                                    tex_index = texture.int_size - 1;
                                } else if (tex_index < 0) tex_index = 0;

                                int texel = t[tex_index];

                                int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18) + ((basecolor >> 16) & 0xff);
                                int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18) + ((basecolor >> 8) & 0xff);
                                int my_b = (texel & 0xff) + (b_fix >> 18) + (basecolor & 0xff);

                                if ((my_r & ~0xff) != 0) {
                                    my_r = 255 >> ((my_r >> 28) & 8);
                                }
                                if ((my_g & ~0xff) != 0) {
                                    my_g = 255 >> ((my_g >> 28) & 8);
                                }
                                if ((my_b & ~0xff) != 0) {
                                    my_b = 255 >> ((my_b >> 28) & 8);
                                }

                                cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                zb[src] = z_fix;
                            }

                            u_fix += du_fix;
                            v_fix += dv_fix;
                            bu_fix += dbu_fix;
                            bv_fix += dbv_fix;
                            r_fix += dr_fix;
                            g_fix += dg_fix;
                            b_fix += db_fix;
                            z_fix += dz_fix;
                        }
                    }
                }

                // End-of-span values carry over as the next span's start values.
                u = u_next;
                v = v_next;
                bu = bu_next;
                bv = bv_next;
                r = r_next;
                g = g_next;
                b = b_next;
            }
            while (x < x_end);

            // grow the extents by the drawn span
            boolean extended = false;
            // Extent growth follows the same rules as the plain scanline.
            if ((x_start < x1_ex) && (x_end >= x1_ex) || (x1_ex == 99999999)) {
                frame.ex_xstart[y] = x_start;
                if (z_ex > z_first) {
                    frame.ex_zlow[y] = z_first;
                }
                if (frame.ex_zlow[y] > z1) {
                    frame.ex_zlow[y] = z1;
                }
                extended = true;
            }
            if ((x_end > x2_ex) && (x0 <= x2_ex) || (x2_ex == -1)) {
                frame.ex_xend[y] = x_end;
                if (frame.ex_zlow[y] > z1) {
                    frame.ex_zlow[y] = z1;
                }
                if (frame.ex_zlow[y] > z_first) {
                    frame.ex_zlow[y] = z_first;
                }
                extended = true;
            }
            // The second extent grows only when the first one did not.
            if (!extended) {
                if ((x_start < x1_ex2) && (x_end >= x1_ex2) || (x1_ex2 == 99999999)) {
                    frame.ex_xstart2[y] = x_start;
                    if (z_ex2 > z_first) {
                        frame.ex_zlow2[y] = z_first;
                    }
                    if (frame.ex_zlow2[y] > z1) {
                        frame.ex_zlow2[y] = z1;
                    }
                }
                if ((x_end > x2_ex2) && (x0 <= x2_ex2) || (x2_ex2 == -1)) {
                    frame.ex_xend2[y] = x_end;
                    if (frame.ex_zlow2[y] > z1) {
                        frame.ex_zlow2[y] = z1;
                    }
                    if (frame.ex_zlow2[y] > z_first) {
                        frame.ex_zlow2[y] = z_first;
                    }
                }
            }

            // Drawn x range for this row widens for later optiZ tests.
            if (x0 < frame_xstart) {
                frame.xstart[y] = x_start;
            }

            if (x_end > frame_xend) {
                frame.xend[y] = x_end;
            }

            // zhigh rises to the larger end z of this row when that exceeds the stored value.
            if (z1 < z_first) {
                z1 = z_first;
            }
            if (z1 > zc) {
                frame.zhigh[y] = z1;
            }
        }
    }

    /**
     * Bump-mapped row without a base map: the bump value only shifts the colour texture lookup,
     * and each pixel is texel plus shade. Clipping, span stepping, extents and row records follow
     * the plain scanline.
     */
    private static void draw_shaded_zbuffered_filtered_bumpmapped_scanline(float sh_r0, float sh_r1, float sh_g0, float sh_g1, float sh_b0, float sh_b1, float x0, float x1, float u0, float u1, float v0, float v1, float z0, float z1, int y, float clip_x0, float clip_x1, framebuffer frame, texture texture, boolean filter, float bump_u0, float bump_u1, float bump_v0, float bump_v1, texture bump_texture) {
        int[] t = texture.texels;
        int[] tb = bump_texture.texels;
        int[] cb = frame.pixels;
        int[] zb = frame.zbuffer;
        // Per-row records read before drawing and updated afterwards.
        int frame_xstart = frame.xstart[y], frame_xend = frame.xend[y];

        float zc;
        int x1_ex, x2_ex, x1_ex2, x2_ex2;
        float z_ex, z_ex2;

        // extent

        zc = frame.zhigh[y];
        x1_ex = frame.ex_xstart[y];
        x2_ex = frame.ex_xend[y];
        z_ex = frame.ex_zlow[y];
        x1_ex2 = frame.ex_xstart2[y];
        x2_ex2 = frame.ex_xend2[y];
        z_ex2 = frame.ex_zlow2[y];

        // Ends swapped into screen order along with both bump coordinates.
        if (x1 < x0) {
            float temp;

            temp = x0;
            x0 = x1;
            x1 = temp;

            temp = u0;
            u0 = u1;
            u1 = temp;

            temp = v0;
            v0 = v1;
            v1 = temp;

            temp = z0;
            z0 = z1;
            z1 = temp;

            temp = bump_u0;
            bump_u0 = bump_u1;
            bump_u1 = temp;

            temp = bump_v0;
            bump_v0 = bump_v1;
            bump_v1 = temp;

            temp = sh_r0;
            sh_r0 = sh_r1;
            sh_r1 = temp;

            temp = sh_g0;
            sh_g0 = sh_g1;
            sh_g1 = temp;

            temp = sh_b0;
            sh_b0 = sh_b1;
            sh_b1 = temp;
        }

        // Rows outside the clip limits return before any record changes.
        if (!(x0 < clip_x1) || !(x1 >= clip_x0)) return;

        // Same extent merge as the other opaque scanline methods.
        if (x2_ex <= x2_ex2) {
            if (x2_ex >= x1_ex2) {
                x2_ex = x2_ex2;
                frame.ex_xend[y] = frame.ex_xend2[y];
                if (x1_ex2 < x1_ex) {
                    x1_ex = x1_ex2;
                    frame.ex_xstart[y] = frame.ex_xstart2[y];
                }
                if (z_ex2 < z_ex) {
                    z_ex = z_ex2;
                    frame.ex_zlow[y] = frame.ex_zlow2[y];
                }
                frame.ex_xstart2[y] = 99999999;
                x1_ex2 = 99999999;
                frame.ex_xend2[y] = -1;
                x2_ex2 = -1;
                frame.ex_zlow2[y] = 2147483647;
                z_ex2 = 2147483647;
            }
        }
        else if (x2_ex2 >= x1_ex) {
            if (x1_ex2 < x1_ex) {
                x1_ex = x1_ex2;
                frame.ex_xstart[y] = frame.ex_xstart2[y];
                if (z_ex2 < z_ex) {
                    z_ex = z_ex2;
                    frame.ex_zlow[y] = frame.ex_zlow2[y];
                }
            }
            frame.ex_xstart2[y] = 99999999;
            x1_ex2 = 99999999;
            frame.ex_xend2[y] = -1;
            x2_ex2 = -1;
            frame.ex_zlow2[y] = 2147483647;
            z_ex2 = 2147483647;
        }


        // Whole-row skip when covered by an extent at least as near at both ends.
        if (!((config.span_based_hsr && ((x1_ex <= x0) && (x2_ex >= x1)) && (z_ex >= z0) && (z_ex >= z1)) ||
                ((x1_ex2 <= x0) && (x2_ex2 >= x1)) && (z_ex2 >= z0) && (z_ex2 >= z1))) {

            if (z0 > 1) {
                z0 = 1;
            }

            if (z1 > 1) {
                z1 = 1;
            }

            // z_first holds the clamped left-end z for the records after the loop.
            float dl = x1 - x0;
            float z_first = z0;
            float du, dv, dbu, dbv, dz, dr, dg, db;

            if (dl != 0) {
                float inv = 1 / dl;
                du = (u1 - u0) * inv;
                dv = (v1 - v0) * inv;
                dbu = (bump_u1 - bump_u0) * inv;
                dbv = (bump_v1 - bump_v0) * inv;
                dz = (z1 - z0) / dl;
                dr = (sh_r1 - sh_r0) * inv;
                dg = (sh_g1 - sh_g0) * inv;
                db = (sh_b1 - sh_b0) * inv;
            }
            else {
                du = 0;
                dv = 0;
                dz = 0;
                dr = 0;
                dg = 0;
                db = 0;
                dbu = 0;
                dbv = 0;
            }

            // Right end pulled in to the last visible column; the left end is moved forward with
            // all stepped values below.
            if (x1 >= clip_x1) {
                x1 = clip_x1 - 1;
            }

            if (x0 < clip_x0) {
                float diff = clip_x0 - x0;
                sh_r0 += diff * dr;
                sh_g0 += diff * dg;
                sh_b0 += diff * db;
                u0 += diff * du;
                v0 += diff * dv;
                bump_u0 += diff * dbu;
                bump_v0 += diff * dbv;
                z0 += diff * dz;
                x0 = clip_x0;
            }

            // Same 16-pixel span setup as the plain scanline.
            int row = y * frame.width;
            int x_start = (int) x0;
            int x = x_start - 1;
            int x_end = (int) x1;
            int sp = 16;
            float tex_scale = 16384.0F;
            float shade_scale = 16384.0F;
            float z_scale = 2.6843546E08F;

            float span_du = 16 * du;
            float span_dv = 16 * dv;
            float span_dz = 16 * dz;
            float span_dr = 16 * dr;
            float span_dg = 16 * dg;
            float span_db = 16 * db;
            float span_dbu = 16 * dbu;
            float span_dbv = 16 * dbv;

            float inv_z = 1 / z0;

            float u = u0 * inv_z;
            float v = v0 * inv_z;
            float bu = bump_u0 * inv_z;
            float bv = bump_v0 * inv_z;
            float r = sh_r0 * inv_z;
            float g = sh_g0 * inv_z;
            float b = sh_b0 * inv_z;

            // shifter sets the colour texture's row width, bump_shifter the bump map's.
            byte shifter = texture.shifter;

            byte bump_shifter = bump_texture.shifter;

            int r_fix = (int) (r * 262144);
            int g_fix = (int) (g * 262144);
            int b_fix = (int) (b * 262144);
            int z_fix = (int) (z0 * 4.2949673E09F + -2.1474836E09F);

            if (u > texture.xend) {
                u = texture.xend;
            }
            else if (u < 0) {
                u = 0;
            }
            if (v > texture.yend) {
                v = texture.yend;
            }
            else if (v < 0) {
                v = 0;
            }

            int u_fix = (int) (u * 262144);
            int v_fix = (int) (v * 262144);

            // Bump coordinates bounded by the bump texture's limits.
            if (bu > bump_texture.xend) {
                bu = bump_texture.xend;
            }
            else if (bu < 0) {
                bu = 0;
            }

            if (bv > bump_texture.yend) {
                bv = bump_texture.yend;
            }
            else if (bv < 0) {
                bv = 0;
            }

            int bu_fix = (int) (bu * 262144);
            int bv_fix = (int) (bv * 262144);

            // per-row dither offsets for the filtered texel lookup
            int odd_row = y & 1;
            // Dither offsets of half a texel, chosen by row parity.
            int dither_a = (1 - odd_row) << 17;
            int dither_b = odd_row << 17;

            // Each pass covers one span of at most sp columns.
            do {
                int seg_start = x + 1;
                x += sp;

                if (x > x_end) {
                    sp -= x - x_end;
                    x = x_end;

                    span_du = sp * du;
                    span_dv = sp * dv;
                    span_dbu = sp * dbu;
                    span_dbv = sp * dbv;
                    span_dz = sp * dz;
                    span_dr = sp * dr;
                    span_dg = sp * dg;
                    span_db = sp * db;

                    if (sp == 0) sp = 1;

                    // Integer division: sp 5 gives 52428.
                    shade_scale = 262144 / sp;
                    tex_scale = shade_scale;
                    z_scale = 4.2949673E09F / sp;
                }

                // Here z_prev is taken before the exact-end override; it only reads z0, which the
                // override does not change.
                float z_prev = z0;

                // Exact final step on an unclipped row for u, v, z and the bump coordinates.
                if ((x1 < clip_x1 - 1) && (x == x_end)) {
                    span_du = u1 - u0;
                    span_dv = v1 - v0;
                    span_dz = z1 - z0;
                    span_dbu = bump_u1 - bump_u0;
                    span_dbv = bump_v1 - bump_v0;
                }

                u0 += span_du;
                v0 += span_dv;
                bump_u0 += span_dbu;
                bump_v0 += span_dbv;
                z0 += span_dz;
                sh_r0 += span_dr;
                sh_g0 += span_dg;
                sh_b0 += span_db;

                // perspective division at the span end
                inv_z = 1 / z0;

                float u_next = u0 * inv_z;
                float v_next = v0 * inv_z;
                float bu_next = bump_u0 * inv_z;
                float bv_next = bump_v0 * inv_z;
                float r_next = sh_r0 * inv_z;
                float g_next = sh_g0 * inv_z;
                float b_next = sh_b0 * inv_z;

                if (u_next > texture.xend) {
                    u_next = texture.xend;
                }
                else if (u_next < 0) u_next = 0;

                if (v_next > texture.yend) {
                    v_next = texture.yend;
                }
                else if (v_next < 0) v_next = 0;

                if (bu_next > bump_texture.xend) {
                    bu_next = bump_texture.xend;
                }
                else if (bu_next < 0) bu_next = 0;

                if (bv_next > bump_texture.yend) {
                    bv_next = bump_texture.yend;
                }
                else if (bv_next < 0) bv_next = 0;

                // Per-pixel fixed-point steps for all stepped values, bump included, from the true
                // span-end values.
                int dz_fix = (int) (z_scale * (z0 - z_prev));
                int du_fix = (int) (tex_scale * (u_next - u));
                int dv_fix = (int) (tex_scale * (v_next - v));
                int dbu_fix = (int) (tex_scale * (bu_next - bu));
                int dbv_fix = (int) (tex_scale * (bv_next - bv));
                int dr_fix = (int) (shade_scale * (r_next - r));
                int dg_fix = (int) (shade_scale * (g_next - g));
                int db_fix = (int) (shade_scale * (b_next - b));

                // Hidden span: values advance over it without drawing.
                if (config.span_based_hsr && ((x1_ex <= seg_start) && (x2_ex >= x) && (z_ex >= z_prev) && (z_ex >= z0)
                        || (x1_ex2 <= seg_start) && (x2_ex2 >= x) && (z_ex2 >= z_prev) && (z_ex2 >= z0))) {
                    // span is hidden, only step the interpolants
                    if (x != x_end) {
                        // Nothing follows the last span, so it is not stepped.
                        z_fix += sp * dz_fix;
                        u_fix += sp * du_fix;
                        v_fix += sp * dv_fix;
                        bu_fix += sp * dbu_fix;
                        bv_fix += sp * dbv_fix;
                        r_fix += sp * dr_fix;
                        g_fix += sp * dg_fix;
                        b_fix += sp * db_fix;
                    }
                } else {
                    // Array index of the span's last pixel.
                    int last = x + row;

                    // Filtering turns on when either coordinate pair moves slowly enough per
                    // pixel.
                    if (config.DoFilter) {
                        if (!filter && (Math.abs(du_fix) < 196608) && (Math.abs(dv_fix) <= 196608)) {
                            filter = true;
                        }
                        if (!filter && (Math.abs(dbu_fix) < 196608) && (Math.abs(dbv_fix) <= 196608)) {
                            filter = true;
                        }
                    } else {
                        filter = false;
                    }

                    // pmask follows the first column's parity.
                    if (filter) {
                        int pmask = seg_start & 1;

                        // optiZ path skips the z-buffer read for spans outside the drawn range or
                        // in front of zhigh at both ends.
                        if (config.optiZ && (frame_xstart >= x || frame_xend <= seg_start || z_prev >= zc && z0 >= zc)) {
                            for (int src = seg_start + row; src <= last; src++) {
                                int ul, vt, bumpu, bumpv;

                                if (pmask != 0) {
                                    ul = u_fix + 65536 + dither_a;
                                    vt = v_fix + dither_a;
                                    bumpu = bu_fix + 65536 + dither_a;
                                    bumpv = bv_fix + dither_a;
                                } else {
                                    ul = u_fix + dither_b;
                                    vt = v_fix + 65536 + dither_b;
                                    bumpu = bu_fix + dither_b;
                                    bumpv = bv_fix + 65536 + dither_b;
                                }

                                // Parity flips each pixel, so colour and bump samples alternate
                                // their offsets together.
                                pmask ^= 1;

                                // Bump map read at the dithered bump position with the bump map's
                                // own row width.
                                int bumpvalue = tb[(bumpu >> 18) + ((bumpv >> 18) << bump_shifter)];
                                // the bump map offsets the texture lookup
                                int tex_index = (ul >> 18) - 128 + (bumpvalue >> 8)
                                        + (((vt >> 18) - 128 + (bumpvalue & 0xff)) << shifter);

                                // Texture index shifted by the bump value's upper bits for u and
                                // low byte for v, less 128 each, then clamped into the texel
                                // array.
                                if (tex_index < 0) {
                                    tex_index = 0;
                                } else if (tex_index >= texture.int_size) {
                                    tex_index = texture.int_size - 1;
                                }

                                int texel = t[tex_index];

                                // Colour is texel plus shade; no base map is added here.
                                int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18);
                                int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18);
                                int my_b = (texel & 0xff) + (b_fix >> 18);

                                if ((my_r & ~0xff) != 0) {
                                    my_r = 255 >> ((my_r >> 28) & 8);
                                }
                                if ((my_g & ~0xff) != 0) {
                                    my_g = 255 >> ((my_g >> 28) & 8);
                                }
                                if ((my_b & ~0xff) != 0) {
                                    my_b = 255 >> ((my_b >> 28) & 8);
                                }

                                cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                zb[src] = z_fix;

                                u_fix += du_fix;
                                v_fix += dv_fix;
                                bu_fix += dbu_fix;
                                bv_fix += dbv_fix;
                                r_fix += dr_fix;
                                g_fix += dg_fix;
                                b_fix += db_fix;
                                z_fix += dz_fix;
                            }
                        }

                        else {

                            // Depth-tested filtered path with the same bump-shifted lookup.
                            for (int src = seg_start + row; src <= last; src++) {
                                if (zb[src] < z_fix) {
                                    int ul, vt, bumpu, bumpv;

                                    if (pmask != 0) {
                                        ul = u_fix + 65536 + dither_a;
                                        vt = v_fix + dither_a;
                                        bumpu = bu_fix + 65536 + dither_a;
                                        bumpv = bv_fix + dither_a;
                                    }
                                    else {
                                        ul = u_fix + dither_b;
                                        vt = v_fix + 65536 + dither_b;
                                        bumpu = bu_fix + dither_b;
                                        bumpv = bv_fix + 65536 + dither_b;
                                    }

                                    int bumpvalue = tb[(bumpu >> 18) + ((bumpv >> 18) << bump_shifter)];
                                    int tex_index = (ul >> 18) - 128 + (bumpvalue >> 8)
                                            + (((vt >> 18) - 128 + (bumpvalue & 0xff)) << shifter);

                                    if (tex_index < 0) {
                                        tex_index = 0;
                                    } else if (tex_index >= texture.int_size) {
                                        tex_index = texture.int_size - 1;
                                    }

                                    int texel = t[tex_index];

                                    int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18);
                                    int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18);
                                    int my_b = (texel & 0xff) + (b_fix >> 18);

                                    if ((my_r & ~0xff) != 0) {
                                        my_r = 255 >> ((my_r >> 28) & 8);
                                    }
                                    if ((my_g & ~0xff) != 0) {
                                        my_g = 255 >> ((my_g >> 28) & 8);
                                    }
                                    if ((my_b & ~0xff) != 0) {
                                        my_b = 255 >> ((my_b >> 28) & 8);
                                    }

                                    cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                    zb[src] = z_fix;
                                }

                                pmask ^= 1;
                                u_fix += du_fix;
                                v_fix += dv_fix;
                                bu_fix += dbu_fix;
                                bv_fix += dbv_fix;
                                r_fix += dr_fix;
                                g_fix += dg_fix;
                                b_fix += db_fix;
                                z_fix += dz_fix;
                            }
                        }
                    } else if (config.optiZ && (frame_xstart >= x || frame_xend <= seg_start || z_prev >= zc && z0 >= zc)) {
                        // Unfiltered optiZ path: bump value and texel at truncated coordinates, no
                        // z-buffer read.
                        for (int src = seg_start + row; src <= last; src++) {
                            int bumpvalue = tb[(bu_fix >> 18) + ((bv_fix >> 18) << bump_shifter)];
                            int tex_index = (u_fix >> 18) - 128 + (bumpvalue >> 8)
                                    + (((v_fix >> 18) - 128 + (bumpvalue & 0xff)) << shifter);
                            // Index clamped into 0..int_size - 1.
                            if (tex_index >= texture.int_size) {
                                tex_index = texture.int_size - 1;
                            }
                            else if (tex_index < 0) tex_index = 0;

                            int texel = t[tex_index];

                            int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18);
                            int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18);
                            int my_b = (texel & 0xff) + (b_fix >> 18);

                            if ((my_r & ~0xff) != 0) {
                                my_r = 255 >> ((my_r >> 28) & 8);
                            }
                            if ((my_g & ~0xff) != 0) {
                                my_g = 255 >> ((my_g >> 28) & 8);
                            }
                            if ((my_b & ~0xff) != 0) {
                                my_b = 255 >> ((my_b >> 28) & 8);
                            }

                            cb[src] = my_b | (my_g << 8) | (my_r << 16);
                            zb[src] = z_fix;

                            u_fix += du_fix;
                            v_fix += dv_fix;
                            bu_fix += dbu_fix;
                            bv_fix += dbv_fix;
                            r_fix += dr_fix;
                            g_fix += dg_fix;
                            b_fix += db_fix;
                            z_fix += dz_fix;
                        }
                    }

                    else {
                        // Unfiltered depth-tested path.
                        for (int src = seg_start + row; src <= last; src++) {
                            if (zb[src] < z_fix) {
                                int bumpvalue = tb[(bu_fix >> 18) + ((bv_fix >> 18) << bump_shifter)];
                                int tex_index = (u_fix >> 18) - 128 + (bumpvalue >> 8)
                                        + (((v_fix >> 18) - 128 + (bumpvalue & 0xff)) << shifter);

                                if (tex_index >= texture.int_size) {
                                    tex_index = texture.int_size - 1;
                                }
                                else if (tex_index < 0) tex_index = 0;

                                int texel = t[tex_index];

                                int my_r = ((texel >> 16) & 0xff) + (r_fix >> 18);
                                int my_g = ((texel >> 8) & 0xff) + (g_fix >> 18);
                                int my_b = (texel & 0xff) + (b_fix >> 18);

                                if ((my_r & ~0xff) != 0) {
                                    my_r = 255 >> ((my_r >> 28) & 8);
                                }
                                if ((my_g & ~0xff) != 0) {
                                    my_g = 255 >> ((my_g >> 28) & 8);
                                }
                                if ((my_b & ~0xff) != 0) {
                                    my_b = 255 >> ((my_b >> 28) & 8);
                                }

                                cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                zb[src] = z_fix;
                            }

                            u_fix += du_fix;
                            v_fix += dv_fix;
                            bu_fix += dbu_fix;
                            bv_fix += dbv_fix;
                            r_fix += dr_fix;
                            g_fix += dg_fix;
                            b_fix += db_fix;
                            z_fix += dz_fix;
                        }
                    }
                }

                // Span-end values become the next span's starting values.
                u = u_next;
                v = v_next;
                bu = bu_next;
                bv = bv_next;
                r = r_next;
                g = g_next;
                b = b_next;
            }
            while (x < x_end);

            // grow the extents by the drawn span
            boolean extended = false;
            // Extent growth as in the plain scanline.
            if ((x_start < x1_ex) && (x_end >= x1_ex) || (x1_ex == 99999999)) {
                frame.ex_xstart[y] = x_start;
                if (z_ex > z_first) {
                    frame.ex_zlow[y] = z_first;
                }
                if (frame.ex_zlow[y] > z1) {
                    frame.ex_zlow[y] = z1;
                }
                extended = true;
            }
            if ((x_end > x2_ex) && (x0 <= x2_ex) || (x2_ex == -1)) {
                frame.ex_xend[y] = x_end;
                if (frame.ex_zlow[y] > z1) {
                    frame.ex_zlow[y] = z1;
                }
                if (frame.ex_zlow[y] > z_first) {
                    frame.ex_zlow[y] = z_first;
                }
                extended = true;
            }
            // Second extent grows only when the first did not.
            if (!extended) {
                if ((x_start < x1_ex2) && (x_end >= x1_ex2) || (x1_ex2 == 99999999)) {
                    frame.ex_xstart2[y] = x_start;
                    if (z_ex2 > z_first) {
                        frame.ex_zlow2[y] = z_first;
                    }
                    if (frame.ex_zlow2[y] > z1) {
                        frame.ex_zlow2[y] = z1;
                    }
                }
                if ((x_end > x2_ex2) && (x0 <= x2_ex2) || (x2_ex2 == -1)) {
                    frame.ex_xend2[y] = x_end;
                    if (frame.ex_zlow2[y] > z1) {
                        frame.ex_zlow2[y] = z1;
                    }
                    if (frame.ex_zlow2[y] > z_first) {
                        frame.ex_zlow2[y] = z_first;
                    }
                }
            }

            // Widens the row's drawn x range.
            if (x0 < frame_xstart) {
                frame.xstart[y] = x_start;
            }

            if (x_end > frame_xend) {
                frame.xend[y] = x_end;
            }

            if (z1 < z_first) {
                z1 = z_first;
            }

            // Stores the larger end z in zhigh when it beats the stored value.
            if (z1 > zc) {
                frame.zhigh[y] = z1;
            }
        }
    }

    /**
     * Draws one row of a transparent polygon: each visible texel is mixed with the pixel already
     * stored instead of replacing it. The depth test demands transp_color more z than the stored
     * value, only texels passing config.black_mask change colour, yet z is written for every pixel
     * that passes the depth test. trans_value right-shifts the background before mixing. Unlike
     * the opaque methods it does not grow either extent, so extent tests never see transparent
     * surfaces.
     */
    private static void draw_shaded_zbuffered_filtered_transparent_scanline(float sh_r0, float sh_r1, float sh_g0,
                                                            float sh_g1, float sh_b0, float sh_b1, float x0, float x1,
                                                            float u0, float u1, float v0, float v1, float z0, float z1,
                                                            int y, float clip_x0, float clip_x1, framebuffer frame,
                                                            texture texture, boolean filter, int trans_value,
                                                            int transp_color) {

        int[] t = texture.texels;
        int[] cb = frame.pixels;
        int[] zb = frame.zbuffer;
        // The drawn x range and zhigh are updated after drawing; the extents are read and merged
        // but not grown.
        int frame_xstart = frame.xstart[y], frame_xend = frame.xend[y];
        float zc;
        int x1_ex, x2_ex, x1_ex2, x2_ex2;
        float xx0, xx1, z_ex, z_ex2;


        // extent

        zc = frame.zhigh[y];
        x1_ex = frame.ex_xstart[y];
        x2_ex = frame.ex_xend[y];
        z_ex = frame.ex_zlow[y];
        x1_ex2 = frame.ex_xstart2[y];
        x2_ex2 = frame.ex_xend2[y];
        z_ex2 = frame.ex_zlow2[y];

        // Ends swapped into screen order before the inset below.
        if (x1 < x0) {
            float temp;

            temp = x0;
            x0 = x1;
            x1 = temp;

            temp = u0;
            u0 = u1;
            u1 = temp;

            temp = v0;
            v0 = v1;
            v1 = temp;

            temp = z0;
            z0 = z1;
            z1 = temp;

            temp = sh_r0;
            sh_r0 = sh_r1;
            sh_r1 = temp;

            temp = sh_g0;
            sh_g0 = sh_g1;
            sh_g1 = temp;

            temp = sh_b0;
            sh_b0 = sh_b1;
            sh_b1 = temp;

        }

        // Ends are pulled in by 0.2 pixel, and xx0 and xx1 replace x0 and x1 for clipping, steps
        // and the pixel range. Example: ends 10 and 20 become 10.2 and 19.8, drawing columns 10 to
        // 19.
        xx1 = (float) (x1 - .2);
        xx0 = (float) (x0 + .2);

        // A row outside both clip limits after the inset draws nothing.
        if (!(xx0 < clip_x1) || !(xx1 >= clip_x0)) return;

        // Extent merge is the same as in the opaque methods.
        if (x2_ex <= x2_ex2) {
            if (x2_ex >= x1_ex2) {
                x2_ex = x2_ex2;
                frame.ex_xend[y] = frame.ex_xend2[y];
                if (x1_ex2 < x1_ex) {
                    x1_ex = x1_ex2;
                    frame.ex_xstart[y] = frame.ex_xstart2[y];
                }
                if (z_ex2 < z_ex) {
                    z_ex = z_ex2;
                    frame.ex_zlow[y] = frame.ex_zlow2[y];
                }
                frame.ex_xstart2[y] = 99999999;
                x1_ex2 = 99999999;
                frame.ex_xend2[y] = -1;
                x2_ex2 = -1;
                frame.ex_zlow2[y] = 2147483647;
                z_ex2 = 2147483647;
            }
        }
        else if (x2_ex2 >= x1_ex) {
            if (x1_ex2 < x1_ex) {
                x1_ex = x1_ex2;
                frame.ex_xstart[y] = frame.ex_xstart2[y];
                if (z_ex2 < z_ex) {
                    z_ex = z_ex2;
                    frame.ex_zlow[y] = frame.ex_zlow2[y];
                }
            }
            frame.ex_xstart2[y] = 99999999;
            x1_ex2 = 99999999;
            frame.ex_xend2[y] = -1;
            x2_ex2 = -1;
            frame.ex_zlow2[y] = 2147483647;
            z_ex2 = 2147483647;
        }


        // Whole-row skip uses the inset ends against the extents.
        if (!((config.span_based_hsr && ((x1_ex <= xx0) && (x2_ex >= xx1)) && (z_ex >= z0) && (z_ex >= z1)) ||
                ((x1_ex2 <= xx0) && (x2_ex2 >= xx1)) && (z_ex2 >= z0) && (z_ex2 >= z1))) {

            // z capped at 1 so its fixed-point form stays within the int range.
            if (z0 > 1) {
                z0 = 1;
            }

            if (z1 > 1) {
                z1 = 1;
            }

            // z_first keeps the clamped left-end z for zhigh after the loop.
            float z_first = z0;

            // Steps spread over the inset width: ends 10.2 and 19.8 give dl 9.6.
            float dl = xx1 - xx0;
            float du, dv, dz, dr, dg, db;

            if (dl != 0) {
                float inv = 1 / dl;

                du = (u1 - u0) * inv;
                dv = (v1 - v0) * inv;
                dz = (z1 - z0) / dl;
                dr = (sh_r1 - sh_r0) * inv;
                dg = (sh_g1 - sh_g0) * inv;
                db = (sh_b1 - sh_b0) * inv;
            }
            else {
                du = 0;
                dv = 0;
                dz = 0;
                dr = 0;
                dg = 0;
                db = 0;
            }

            // Clipping works on the inset ends; the left end advances all values by the clipped
            // distance.
            if (xx1 >= clip_x1) { // clip
                xx1 = clip_x1 - 1;
            }
            if (xx0 < clip_x0) {
                float diff = clip_x0 - xx0;
                sh_r0 += diff * dr;
                sh_g0 += diff * dg;
                sh_b0 += diff * db;
                u0    += diff * du;
                v0    += diff * dv;
                z0    += diff * dz;
                xx0 = clip_x0; // snap
            }

            int row = y * frame.width;
            // x starts one column left of the truncated inset start.
            int x = (int) xx0 - 1;
            int x_end = (int) xx1;
            // Same 16-pixel spans with 18-bit fixed-point steps as the opaque methods.
            int sp = 16;
            float tex_scale = 16384.0F;
            float shade_scale = 16384.0F;
            float z_scale = 2.6843546E08F;

            float span_du = 16 * du;
            float span_dv = 16 * dv;
            float span_dz = 16 * dz;
            float span_dr = 16 * dr;
            float span_dg = 16 * dg;
            float span_db = 16 * db;

            float inv_z = 1 / z0;

            float u = u0 * inv_z;
            float v = v0 * inv_z;
            float r = sh_r0 * inv_z;
            float g = sh_g0 * inv_z;
            float b = sh_b0 * inv_z;

            byte shifter = texture.shifter;

            // Shade in 18 fractional bits.
            int r_fix = (int) (r * 262144);
            int g_fix = (int) (g * 262144);
            int b_fix = (int) (b * 262144);
            int z_fix = (int) (z0 * 4.2949673E09F + -2.1474836E09F);

            if (u > texture.xend) {
                u = texture.xend;
            }
            else if (u < 0) {
                u = 0;
            }
            if (v > texture.yend) {
                v = texture.yend;
            }
            else if (v < 0) {
                v = 0;
            }

            // u and v in 18-bit fixed point after bounding to the texture.
            int u_fix = (int) (u * 262144);
            int v_fix = (int) (v * 262144);

            // per-row dither offsets for the filtered texel lookup
            int odd_row = y & 1;
            // Per-row dither offsets of half a texel, as in the other methods.
            int dither_a = (1 - odd_row) << 17;
            int dither_b = odd_row << 17;

            // Each pass draws one span of at most sp columns.
            do {
                int seg_start = x + 1;
                x += sp;

                // Last span shrinks to the remaining columns with its changes rescaled.
                if (x > x_end) {
                    sp -= x - x_end;
                    x = x_end;

                    span_du = sp * du;
                    span_dv = sp * dv;
                    span_dz = sp * dz;
                    span_dr = sp * dr;
                    span_dg = sp * dg;
                    span_db = sp * db;

                    if (sp == 0) sp = 1;

                    // Integer division: sp 7 gives 37449.
                    shade_scale = 262144 / sp;
                    tex_scale = shade_scale;
                    z_scale = 4.2949673E09F / sp;
                }

                // Span-start z for the z step and the hidden-span test.
                float z_prev = z0;

                // Exact final step for u, v and z when the inset right end was not clipped.
                if ((xx1 < clip_x1 - 1) && (x == x_end)) {
                    span_du = u1 - u0;
                    span_dv = v1 - v0;
                    span_dz = z1 - z0;
                }

                u0 += span_du;
                v0 += span_dv;
                z0 += span_dz;
                sh_r0 += span_dr;
                sh_g0 += span_dg;
                sh_b0 += span_db;

                // perspective division at the span end
                inv_z = 1 / z0;

                float u_next = u0 * inv_z;
                float v_next = v0 * inv_z;
                float r_next = sh_r0 * inv_z;
                float g_next = sh_g0 * inv_z;
                float b_next = sh_b0 * inv_z;

                if (u_next > texture.xend) {
                    u_next = texture.xend;
                }
                else if (u_next < 0) u_next = 0;

                if (v_next > texture.yend) {
                    v_next = texture.yend;
                }
                else if (v_next < 0) v_next = 0;

                // Per-pixel fixed-point steps from the true span-end values.
                int dz_fix = (int) (z_scale * (z0 - z_prev));
                int du_fix = (int) (tex_scale * (u_next - u));
                int dv_fix = (int) (tex_scale * (v_next - v));
                int dr_fix = (int) (shade_scale * (r_next - r));
                int dg_fix = (int) (shade_scale * (g_next - g));
                int db_fix = (int) (shade_scale * (b_next - b));

                // A span hidden behind an extent is not drawn, only stepped.
                if (config.span_based_hsr && ((x1_ex <= seg_start) && (x2_ex >= x) && (z_ex >= z_prev) && (z_ex >= z0)
                        || (x1_ex2 <= seg_start) && (x2_ex2 >= x) && (z_ex2 >= z_prev) && (z_ex2 >= z0))) {
                    // span is hidden, only step the interpolants
                    if (x != x_end) {
                        z_fix += sp * dz_fix;
                        u_fix += sp * du_fix;
                        v_fix += sp * dv_fix;
                        r_fix += sp * dr_fix;
                        g_fix += sp * dg_fix;
                        b_fix += sp * db_fix;
                    }
                }
                else {
                    // Array index of the span's last pixel.
                    int last = x + row;

                    // Filtering turns on for slow texture steps unless DoFilter is off.
                    if (config.DoFilter) {
                        if (!filter && (Math.abs(du_fix) < 196608) && (Math.abs(dv_fix) <= 196608)) filter = true;
                    } else {
                        filter = false;
                    }

                    if (filter) {
                        // Pixel parity starts the alternating sample offsets.
                        int pmask = seg_start & 1;

                        for (int src = seg_start + row; src <= last; src++) {
                            // Transparent depth test: drawn only when z minus transp_color still
                            // beats the stored z; with stored z -100000 and a margin of 3300000,
                            // z_fix must exceed 3200000.
                            if (z_fix - transp_color > zb[src]) {
                                int ul, vt;
                                if (pmask != 0) {
                                    ul = u_fix + 65536 + dither_a;
                                    vt = v_fix + dither_a;
                                }
                                else {
                                    ul = u_fix + dither_b;
                                    vt = v_fix + 65536 + dither_b;
                                }
                                // Texel sampled at the dithered position.
                                int texel = t[(ul >> 18) + ((vt >> 18) << shifter)];

                                // texels whose channels are all below 16 are left out
                                if ((texel & config.black_mask) != 0) {
                                    int dst = cb[src];
                                    // (texel >> 15) & 0x1fe is twice the red byte and r_fix >> 17
                                    // twice the shade, keeping one fraction bit, so the result is
                                    // texel + shade + (background >> trans_value) / 2. Example:
                                    // texel 100, shade 20, background 80, trans_value 1 give (200
                                    // + 40 + 40) >> 1 = 140.
                                    int my_r = (((texel >> 15) & 0x1fe) + (r_fix >> 17) + (((dst >> 16) & 0xff) >> trans_value)) >> 1;
                                    int my_g = (((texel >> 7) & 0x1fe) + (g_fix >> 17) + (((dst >> 8) & 0xff) >> trans_value)) >> 1;
                                    // Blue doubles the integer shade, so the half-unit fraction
                                    // bit kept for red and green is dropped here.
                                    int my_b = ((((texel & 0xff) + (b_fix >> 18)) << 1) + ((dst & 0xff) >> trans_value)) >> 1;

                                    if ((my_r & ~0xff) != 0) {
                                        my_r = 255 >> ((my_r >> 28) & 8);
                                    }
                                    if ((my_g & ~0xff) != 0) {
                                        my_g = 255 >> ((my_g >> 28) & 8);
                                    }
                                    if ((my_b & ~0xff) != 0) {
                                        my_b = 255 >> ((my_b >> 28) & 8);
                                    }

                                    // The mixed colour replaces the stored pixel.
                                    cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                }
                                // z is written for every pixel that passes the depth test, even
                                // when the mask leaves the colour alone.
                                zb[src] = z_fix;
                            }

                            pmask ^= 1;
                            u_fix += du_fix;
                            v_fix += dv_fix;
                            r_fix += dr_fix;
                            g_fix += dg_fix;
                            b_fix += db_fix;
                            z_fix += dz_fix;
                        }

                    } else {
                        // Unfiltered path with the same depth margin and mixing, sampling the
                        // nearest texel.
                        for (int src = seg_start + row; src <= last; src++) {
                            // Same test as the filtered path written the other way round: stored z
                            // below z minus the margin.
                            if (zb[src] < z_fix - transp_color) {
                                int texel = t[(u_fix >> 18) + ((v_fix >> 18) << shifter)];
                                // Colour changes only for texels passing black_mask.
                                if ((texel & config.black_mask) != 0) {
                                    int dst = cb[src];
                                    int my_r = (((texel >> 15) & 0x1fe) + (r_fix >> 17) + (((dst >> 16) & 0xff) >> trans_value)) >> 1;
                                    int my_g = (((texel >> 7) & 0x1fe) + (g_fix >> 17) + (((dst >> 8) & 0xff) >> trans_value)) >> 1;
                                    int my_b = ((((texel & 0xff) + (b_fix >> 18)) << 1) + ((dst & 0xff) >> trans_value)) >> 1;

                                    if ((my_r & ~0xff) != 0) {
                                        my_r = 255 >> ((my_r >> 28) & 8);
                                    }
                                    if ((my_g & ~0xff) != 0) {
                                        my_g = 255 >> ((my_g >> 28) & 8);
                                    }
                                    if ((my_b & ~0xff) != 0) {
                                        my_b = 255 >> ((my_b >> 28) & 8);
                                    }

                                    cb[src] = my_b | (my_g << 8) | (my_r << 16);
                                }
                                zb[src] = z_fix;
                            }

                            u_fix += du_fix;
                            v_fix += dv_fix;
                            r_fix += dr_fix;
                            g_fix += dg_fix;
                            b_fix += db_fix;
                            z_fix += dz_fix;
                        }
                    }
                }

                // Span-end values carry over to the next span.
                u = u_next;
                v = v_next;
                r = r_next;
                g = g_next;
                b = b_next;
            }
            while (x < x_end);

            // Only the drawn x range and zhigh change; the start stored is the truncated inset
            // start.
            if (xx0 < frame_xstart) {
                frame.xstart[y] = (int) xx0;
            }

            // Extends the row's drawn end when this row goes further right.
            if (x_end > frame_xend) {
                frame.xend[y] = x_end;
            }

            if (z1 < z_first) {
                z1 = z_first;
            }
            // zhigh rises to the larger end z when it exceeds the stored value.
            if (z1 > zc) {
                frame.zhigh[y] = z1;
            }
        }
    }


    /*************************************************************
     * Wireframe
     ***********************************************************/

    public static void draw_wireframe (object obj, int poly, framebuffer frame) {
        // Fills the shared scratch array with this polygon's three vertex indices.
        p[0] = obj.points[poly][0];
        p[1] = obj.points[poly][1];
        p[2] = obj.points[poly][2];

        // Draws the three edges in white through the framebuffer's gw; x is truncated and y
        // rounded, so x 10.7 gives 10 and y 10.7 gives 11.
        frame.gw.setColor(frame.white);

        frame.gw.drawLine((int)obj.obj_vectors.sx[obj.obj_vectors.coords[p[0]]], Math.round(obj.obj_vectors.sy[obj.obj_vectors.coords[p[0]]]), (int)obj.obj_vectors.sx[obj.obj_vectors.coords[p[1]]],Math.round( obj.obj_vectors.sy[obj.obj_vectors.coords[p[1]]]));
        frame.gw.drawLine((int)obj.obj_vectors.sx[obj.obj_vectors.coords[p[1]]], Math.round(obj.obj_vectors.sy[obj.obj_vectors.coords[p[1]]]), (int)obj.obj_vectors.sx[obj.obj_vectors.coords[p[2]]], Math.round(obj.obj_vectors.sy[obj.obj_vectors.coords[p[2]]]));
        frame.gw.drawLine((int)obj.obj_vectors.sx[obj.obj_vectors.coords[p[2]]], Math.round(obj.obj_vectors.sy[obj.obj_vectors.coords[p[2]]]), (int)obj.obj_vectors.sx[obj.obj_vectors.coords[p[0]]], Math.round(obj.obj_vectors.sy[obj.obj_vectors.coords[p[0]]]));
    }
}
