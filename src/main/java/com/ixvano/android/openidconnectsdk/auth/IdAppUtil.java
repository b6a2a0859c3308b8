/*
 * Classifies the package com.ixvano.android.idmanager by the SHA-256 digest of its signing
 * certificates, then checks its version code against a minimum for each type. getIdAppType reads
 * signatures through getPackageSignatures, hashes them and compares the hex string with three
 * fixed digests; for the third digest it falls back to the version name. getInstallState calls
 * getIdAppType first and only then getPackageVersionCode, turning low versions into NEEDUPDATE.
 * The three package-lookup helpers catch exceptions and report failure as null or -1.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.ixvano.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IdAppUtil {

    /**
     * Result of getIdAppType; NOT_INSTALLED also covers an installed package whose signing digest
     * matches none of the fixed values.
     */
    public enum IdAppType {
        PRE_INSTALLED,
        CF,
        NOT_INSTALLED
    }

    /**
     * Result of getInstallState; NEEDUPDATE means the package was recognized but its version code
     * is below the minimum for its type.
     */
    public enum IdAppInstallState {
        INSTALLED,
        NOT_INSTALLED,
        NEEDUPDATE
    }

    public static IdAppType getIdAppType(Context context) {
        // 変数宣言
        final String targetPackageName = "com.ixvano.android.idmanager";
        final String sha256Hex_idmanager = "32d11f653567d12134eff62dd584d0201531acd2ff56ebe42a4f814bbbe8b4d9";
        final String sha256Hex_idmanager_v3 = "373725eda6c664b315d892faa35a26f38dd7e89d644775a1f7d4c96c51fbf60e";
        final String sha256Hex_idmanager_v4 = "183ca68e27a2222fde2d463de7a16da3fcf1da808dfc42de1326c8f63f6194d3";
        String signs = null;
        String dapp_sign = null;
        byte[] sf = null;

        try {
            // This is null when the package is absent, unreadable or has no signers, and that
            // leads to NOT_INSTALLED below.
            final Signature[] signatures = getPackageSignatures(context, targetPackageName);

            // シグネチャデータよりSHA-256の署名を取得
            if (null == signatures || 0 == signatures.length) {
                signs = null;
                AppLogger.log("Failed to getAppSignature");
            } else {
                // All signers' bytes are joined in array order and hashed once, so a package with
                // several signers yields one digest over the whole set, not one per certificate.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for (final Signature sig : signatures) {
                    baos.write(sig.toByteArray());
                }
                final byte[] sign = baos.toByteArray();
                final MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
                sf = msgDigest.digest(sign);
                dapp_sign = "";
                for (byte n : sf) {
                    // %02X gives two uppercase hex digits per byte, so byte -1 becomes "FF" and
                    // the 32-byte digest becomes 64 characters. The comparisons below ignore case
                    // because the constants are lowercase.
                    dapp_sign = dapp_sign + String.format("%02X", n);
                }
                signs = dapp_sign;
            }
        } catch (final NoSuchAlgorithmException e) {
            AppLogger.logError(e, "Failed to getAppSignature");
        } catch (final IOException e) {
            AppLogger.logError(e, "Failed to getAppSignature");
        }

        if (null == signs) {
            return IdAppType.NOT_INSTALLED;
        } else if (signs.equalsIgnoreCase(sha256Hex_idmanager)) {
            // Own app is pre-installed
            return IdAppType.PRE_INSTALLED;
        } else if (signs.equalsIgnoreCase(sha256Hex_idmanager_v3)) {
            // Own app is CF
            return IdAppType.CF;
        } else if (signs.equalsIgnoreCase(sha256Hex_idmanager_v4)) {
            // Only the third digest is split into types by version name: "1.2.30" has a third part
            // starting with "3" and gives CF, while "8.1.0" gives PRE_INSTALLED.
            String target = getPackageVersionName(context, targetPackageName);
            if (TextUtils.isEmpty(target)) {
                return IdAppType.NOT_INSTALLED;
            }
            // split takes a regex, so the dot is escaped; a name with fewer than three parts, such
            // as "8.1", is treated as NOT_INSTALLED.
            String[] targetSplit = target.split("\\.");
            if (targetSplit.length < 3) {
                AppLogger.log("Failed to get versionparts");
                return IdAppType.NOT_INSTALLED;
            }
            if (targetSplit[2].startsWith("3")) {
                return IdAppType.CF;
            } else {
                return IdAppType.PRE_INSTALLED;
            }
        } else {
            // 提供元のdアカウントアプリと対象アプリの署名が一致しない場合
            return IdAppType.NOT_INSTALLED;
        }

    }

    public static long getPackageVersionCode(Context context, String packageName) {
        // -1 is returned for a null context, an empty package name or any lookup failure, such as
        // an unknown package.
        long versionCode = -1;

        if (TextUtils.isEmpty(packageName) || null == context) {
            return versionCode;
        }

        try {
            // API 33 and above use the PackageInfoFlags overload; older releases use the int-flag
            // overload.
            PackageInfo packageInfo =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? context.getPackageManager().
                            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA)) :
                            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // From API 28, getLongVersionCode also carries versionCodeMajor in its upper 32 bits;
            // earlier releases offer only the int versionCode.
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception e) {
            AppLogger.logError(e, "Failed to getPackageVersionCode");
        }

        return versionCode;

    }

    public static String getPackageVersionName(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName) || null == context) {
            return null;
        }

        try {
            PackageInfo packageInfo =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA)) :
                            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // This can still be null if the package declares no version name.
            return packageInfo.versionName;
        } catch (Exception e) {
            AppLogger.logError(e, "Failed to getPackageVersionName");
            return null;
        }

    }

    /**
     * パッケージ名から署名の取得
     */
    public static Signature[] getPackageSignatures(final Context context, final String packageName) {
        Signature[] signatures = null;

        try {
            // From API 28, signers come from SigningInfo.getApkContentsSigners; older releases
            // read the array requested with GET_SIGNATURES.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // Android API 28 以降の署名取得の場合

                final PackageInfo packageInfo;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
                } else {
                    packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                }
                // ここで必要な情報のみが含まれているか（NullPointException注意）
                if (packageInfo == null) {
                    return null;
                }
                if (packageInfo.signingInfo == null) {
                    return null;
                }
                signatures = packageInfo.signingInfo.getApkContentsSigners();
                if (signatures == null || signatures.length <= 0) {
                    return null;
                }
            } else {
                // Android API Lv28未満の署名取得の場合
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

                // ここで必要な情報のみが含まれているか（NullPointException注意）
                if (packageInfo == null) {
                    return null;
                }
                if (packageInfo.signatures == null || packageInfo.signatures.length <= 0) {
                    return null;
                }

                signatures = packageInfo.signatures;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            AppLogger.logError(e, "Failed to getSignatures");
        } catch (final Exception e) {
            AppLogger.logError(e, "Failed to getSignatures");
        }

        // Any caught exception leaves signatures null, so callers see the same null as for a
        // missing or unsigned package.
        return signatures;
    }

    /**
     * dアカウントアプリのインストール状態を判定する
     *
     * @return NEEDUPDATEはバージョンが足りない場合に返される
     */
    public static IdAppInstallState getInstallState(Context context) {

        // The signature check runs first, so a package that fails it is NOT_INSTALLED whatever its
        // version.
        IdAppType idtype = getIdAppType(context);
        if (idtype == IdAppType.NOT_INSTALLED) {
            return IdAppInstallState.NOT_INSTALLED;
        }

        String targetPackageName = "com.ixvano.android.idmanager";
        // A failed lookup returns -1, which is below both minimums, so a recognized package then
        // yields NEEDUPDATE.
        long versionCode = getPackageVersionCode(context, targetPackageName);
        // pre-installの場合
        if (idtype == IdAppType.PRE_INSTALLED) {
            // Example: a PRE_INSTALLED package at version code 80099 returns NEEDUPDATE, while
            // 80100 goes on to INSTALLED.
            if (versionCode < 80100) {
                return IdAppInstallState.NEEDUPDATE;
            }
        } else if (idtype == IdAppType.CF) {  //CFの場合
            if (versionCode < 1086100) {
                return IdAppInstallState.NEEDUPDATE;
            }
        }

        return IdAppInstallState.INSTALLED;
    }


}
