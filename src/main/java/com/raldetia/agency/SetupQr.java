/*
 * Turns a setup string into a square QR bit matrix with ZXing. It rejects input that is null,
 * longer than 2400 characters or missing one of the two accepted prefixes.
 */
package com.raldetia.agency;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;

final class SetupQr {
    static BitMatrix encode(String input, int size) throws Exception {
        if (input == null || input.length() > 2400 || !(input.startsWith("DMA1:") || input.startsWith("DMAP1:"))) throw new IllegalArgumentException();
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // Width and height are both size, and the 4-module margin, UTF-8 charset and level M
        // correction are fixed for every code.
        return new QRCodeWriter().encode(input, BarcodeFormat.QR_CODE, size, size, hints);
    }
}
