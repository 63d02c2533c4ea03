package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * In-memory face library behind the Huawei face-search replacement (FaceServer) and the Baidu
 * APIService.identify stand-in. Faces are kept per face set name (Huawei face set = Baidu group
 * id): face_id, external_image_id, external_fields (a JSON object as text, or null) and the image.
 *
 * Similarity of two images: both are decoded with ImageIO and reduced to 16 x 16 grey cells (mean
 * luminance of each cell); the similarity is the correlation of the two cell patterns, 0 when
 * negative (1.0 for the same picture, near 0 for unrelated ones). Two pictures of one flat grey
 * compare as 1 - |difference of grey| / 255. An image ImageIO cannot decode only matches the very
 * same bytes (1.0, else 0).
 */
public final class FaceStore {

    public static final class Face {
        public final String faceId;
        public final String externalImageId;
        public final String externalFields;
        public final byte[] image;
        private final double[] cells;

        Face(String faceId, String externalImageId, String externalFields, byte[] image) {
            this.faceId = faceId;
            this.externalImageId = externalImageId;
            this.externalFields = externalFields;
            this.image = image;
            this.cells = greyCells(image);
        }
    }

    public static final class Match {
        public final Face face;
        public final double similarity;

        Match(Face face, double similarity) {
            this.face = face;
            this.similarity = similarity;
        }
    }

    private static final int CELLS = 16;

    private static final Map<String, List<Face>> faceSets = new HashMap<String, List<Face>>();

    private FaceStore() {
    }

    public static synchronized Face add(String faceSetName, String externalImageId, String externalFields, byte[] image) {
        Face face = new Face(UUID.randomUUID().toString().replace("-", "").substring(0, 8),
                externalImageId, externalFields, image);
        List<Face> faces = faceSets.get(faceSetName);
        if (faces == null) {
            faces = new ArrayList<Face>();
            faceSets.put(faceSetName, faces);
        }
        faces.add(face);
        return face;
    }

    /**
     * Every face of the set with its similarity to the image, most similar first; empty for an
     * unknown set.
     */
    public static synchronized List<Match> search(String faceSetName, byte[] image) {
        List<Match> matches = new ArrayList<Match>();
        List<Face> faces = faceSets.get(faceSetName);
        if (faces == null) {
            return matches;
        }
        double[] cells = greyCells(image);
        for (Face face : faces) {
            double similarity;
            if (cells == null || face.cells == null) {
                similarity = Arrays.equals(image, face.image) ? 1.0 : 0.0;
            } else {
                similarity = similarity(cells, face.cells);
            }
            matches.add(new Match(face, similarity));
        }
        Collections.sort(matches, new Comparator<Match>() {
            @Override
            public int compare(Match a, Match b) {
                return Double.compare(b.similarity, a.similarity);
            }
        });
        return matches;
    }

    public static synchronized void clear() {
        faceSets.clear();
    }

    private static double similarity(double[] a, double[] b) {
        int n = a.length;
        double meanA = 0;
        double meanB = 0;
        for (int i = 0; i < n; i++) {
            meanA += a[i];
            meanB += b[i];
        }
        meanA /= n;
        meanB /= n;
        double varA = 0;
        double varB = 0;
        double cov = 0;
        for (int i = 0; i < n; i++) {
            double da = a[i] - meanA;
            double db = b[i] - meanB;
            varA += da * da;
            varB += db * db;
            cov += da * db;
        }
        double flat = 1e-6 * n;
        if (varA < flat || varB < flat) {
            return (varA < flat && varB < flat) ? 1 - Math.abs(meanA - meanB) / 255 : 0;
        }
        return Math.max(0, cov / Math.sqrt(varA * varB));
    }

    /**
     * Mean luminance (0 to 255) of each of 16 x 16 cells, row by row; null if not decodable.
     */
    private static double[] greyCells(byte[] image) {
        BufferedImage img;
        try {
            img = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        double[] cells = new double[CELLS * CELLS];
        for (int cy = 0; cy < CELLS; cy++) {
            int y0 = cy * h / CELLS;
            int y1 = Math.max(y0 + 1, (cy + 1) * h / CELLS);
            for (int cx = 0; cx < CELLS; cx++) {
                int x0 = cx * w / CELLS;
                int x1 = Math.max(x0 + 1, (cx + 1) * w / CELLS);
                double sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int rgb = img.getRGB(x, y);
                        sum += 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
                    }
                }
                cells[cy * CELLS + cx] = sum / ((y1 - y0) * (x1 - x0));
            }
        }
        return cells;
    }
}
