/*
 * Streams statement metadata and parameter rows to a protocol channel, and runs queries whose
 * results come back as a ParameterBatch. writeBatch first calls writeColumnMetadata, which writes
 * the column header and fills the per-column arrays. It then calls writeRows, which reads those
 * arrays to encode each row, and finally flushes what is left in the buffer. sendBatch wraps that
 * sequence and, unless the channel was cancelled, sends a trailer through sendPacket. When a reply
 * is awaited per row and the channel signals a stop, the progress is kept in a ContinuationState
 * on the channel. executeQuery picks the SQL text, prepares it through a lazily created
 * StatementFactory and wraps the outcome; failures become ProtocolException with code 16 on the
 * write path and 15 on the query path.
 */
package TelmeTec;

import java.io.IOException;
import java.util.List;

/**
 * Subclasses supply execute, and may override finish. The column arrays are instance state that
 * each call to writeColumnMetadata replaces, so encoding rows always uses the metadata written
 * most recently on this instance.
 */
public abstract class StatementBase {
    /**
     * Each constant is a short whose name repeats its own value, and the sequence skips some
     * numbers (for example 4, 6 and 7). All values, up to 479, fit in a short without narrowing.
     */
    public static final short codepoint3 = 3;
    public static final short codepoint5 = 5;
    public static final short codepoint8 = 8;
    public static final short codepoint9 = 9;
    public static final short codepoint10 = 10;
    public static final short codepoint11 = 11;
    public static final short codepoint13 = 13;
    public static final short codepoint26 = 26;
    public static final short codepoint27 = 27;
    public static final short codepoint28 = 28;
    public static final short codepoint29 = 29;
    public static final short codepoint30 = 30;
    public static final short codepoint31 = 31;
    public static final short codepoint32 = 32;
    public static final short codepoint33 = 33;
    public static final short codepoint35 = 35;
    public static final short codepoint36 = 36;
    public static final short codepoint38 = 38;
    public static final short codepoint40 = 40;
    public static final short codepoint41 = 41;
    public static final short codepoint42 = 42;
    public static final short codepoint43 = 43;
    public static final short codepoint44 = 44;
    public static final short codepoint45 = 45;
    public static final short codepoint46 = 46;
    public static final short codepoint48 = 48;
    public static final short codepoint49 = 49;
    public static final short codepoint50 = 50;
    public static final short codepoint51 = 51;
    public static final short codepoint52 = 52;
    public static final short codepoint57 = 57;
    public static final short codepoint59 = 59;
    public static final short codepoint62 = 62;
    public static final short codepoint63 = 63;
    public static final short codepoint65 = 65;
    public static final short codepoint66 = 66;
    public static final short codepoint67 = 67;
    public static final short codepoint68 = 68;
    public static final short codepoint69 = 69;
    public static final short codepoint70 = 70;
    public static final short codepoint71 = 71;
    public static final short codepoint72 = 72;
    public static final short codepoint73 = 73;
    public static final short codepoint74 = 74;
    public static final short codepoint75 = 75;
    public static final short codepoint76 = 76;
    public static final short codepoint77 = 77;
    public static final short codepoint78 = 78;
    public static final short codepoint79 = 79;
    public static final short codepoint80 = 80;
    public static final short codepoint81 = 81;
    public static final short codepoint82 = 82;
    public static final short codepoint83 = 83;
    public static final short codepoint84 = 84;
    public static final short codepoint85 = 85;
    public static final short codepoint86 = 86;
    public static final short codepoint87 = 87;
    public static final short codepoint88 = 88;
    public static final short codepoint89 = 89;
    public static final short codepoint90 = 90;
    public static final short codepoint91 = 91;
    public static final short codepoint92 = 92;
    public static final short codepoint93 = 93;
    public static final short codepoint94 = 94;
    public static final short codepoint95 = 95;
    public static final short codepoint96 = 96;
    public static final short codepoint97 = 97;
    public static final short codepoint98 = 98;
    public static final short codepoint99 = 99;
    public static final short codepoint100 = 100;
    public static final short codepoint101 = 101;
    public static final short codepoint102 = 102;
    public static final short codepoint103 = 103;
    public static final short codepoint104 = 104;
    public static final short codepoint105 = 105;
    public static final short codepoint106 = 106;
    public static final short codepoint107 = 107;
    public static final short codepoint110 = 110;
    public static final short codepoint111 = 111;
    public static final short codepoint112 = 112;
    public static final short codepoint113 = 113;
    public static final short codepoint114 = 114;
    public static final short codepoint115 = 115;
    public static final short codepoint116 = 116;
    public static final short codepoint117 = 117;
    public static final short codepoint118 = 118;
    public static final short codepoint119 = 119;
    public static final short codepoint120 = 120;
    public static final short codepoint121 = 121;
    public static final short codepoint122 = 122;
    public static final short codepoint123 = 123;
    public static final short codepoint124 = 124;
    public static final short codepoint125 = 125;
    public static final short codepoint126 = 126;
    public static final short codepoint127 = 127;
    public static final short codepoint128 = 128;
    public static final short codepoint129 = 129;
    public static final short codepoint130 = 130;
    public static final short codepoint131 = 131;
    public static final short codepoint132 = 132;
    public static final short codepoint133 = 133;
    public static final short codepoint134 = 134;
    public static final short codepoint135 = 135;
    public static final short codepoint136 = 136;
    public static final short codepoint137 = 137;
    public static final short codepoint138 = 138;
    public static final short codepoint139 = 139;
    public static final short codepoint140 = 140;
    public static final short codepoint141 = 141;
    public static final short codepoint142 = 142;
    public static final short codepoint143 = 143;
    public static final short codepoint144 = 144;
    public static final short codepoint145 = 145;
    public static final short codepoint146 = 146;
    public static final short codepoint147 = 147;
    public static final short codepoint148 = 148;
    public static final short codepoint149 = 149;
    public static final short codepoint150 = 150;
    public static final short codepoint152 = 152;
    public static final short codepoint153 = 153;
    public static final short codepoint154 = 154;
    public static final short codepoint156 = 156;
    public static final short codepoint157 = 157;
    public static final short codepoint158 = 158;
    public static final short codepoint159 = 159;
    public static final short codepoint160 = 160;
    public static final short codepoint161 = 161;
    public static final short codepoint162 = 162;
    public static final short codepoint164 = 164;
    public static final short codepoint165 = 165;
    public static final short codepoint166 = 166;
    public static final short codepoint167 = 167;
    public static final short codepoint168 = 168;
    public static final short codepoint169 = 169;
    public static final short codepoint170 = 170;
    public static final short codepoint171 = 171;
    public static final short codepoint172 = 172;
    public static final short codepoint173 = 173;
    public static final short codepoint174 = 174;
    public static final short codepoint175 = 175;
    public static final short codepoint176 = 176;
    public static final short codepoint177 = 177;
    public static final short codepoint178 = 178;
    public static final short codepoint179 = 179;
    public static final short codepoint180 = 180;
    public static final short codepoint181 = 181;
    public static final short codepoint182 = 182;
    public static final short codepoint183 = 183;
    public static final short codepoint184 = 184;
    public static final short codepoint185 = 185;
    public static final short codepoint186 = 186;
    public static final short codepoint187 = 187;
    public static final short codepoint188 = 188;
    public static final short codepoint189 = 189;
    public static final short codepoint190 = 190;
    public static final short codepoint191 = 191;
    public static final short codepoint192 = 192;
    public static final short codepoint193 = 193;
    public static final short codepoint194 = 194;
    public static final short codepoint195 = 195;
    public static final short codepoint196 = 196;
    public static final short codepoint197 = 197;
    public static final short codepoint198 = 198;
    public static final short codepoint199 = 199;
    public static final short codepoint200 = 200;
    public static final short codepoint201 = 201;
    public static final short codepoint202 = 202;
    public static final short codepoint203 = 203;
    public static final short codepoint204 = 204;
    public static final short codepoint205 = 205;
    public static final short codepoint206 = 206;
    public static final short codepoint207 = 207;
    public static final short codepoint208 = 208;
    public static final short codepoint209 = 209;
    public static final short codepoint210 = 210;
    public static final short codepoint211 = 211;
    public static final short codepoint212 = 212;
    public static final short codepoint213 = 213;
    public static final short codepoint214 = 214;
    public static final short codepoint215 = 215;
    public static final short codepoint216 = 216;
    public static final short codepoint217 = 217;
    public static final short codepoint218 = 218;
    public static final short codepoint219 = 219;
    public static final short codepoint220 = 220;
    public static final short codepoint221 = 221;
    public static final short codepoint222 = 222;
    public static final short codepoint223 = 223;
    public static final short codepoint224 = 224;
    public static final short codepoint225 = 225;
    public static final short codepoint226 = 226;
    public static final short codepoint227 = 227;
    public static final short codepoint228 = 228;
    public static final short codepoint229 = 229;
    public static final short codepoint230 = 230;
    public static final short codepoint231 = 231;
    public static final short codepoint232 = 232;
    public static final short codepoint233 = 233;
    public static final short codepoint234 = 234;
    public static final short codepoint235 = 235;
    public static final short codepoint236 = 236;
    public static final short codepoint237 = 237;
    public static final short codepoint238 = 238;
    public static final short codepoint239 = 239;
    public static final short codepoint240 = 240;
    public static final short codepoint241 = 241;
    public static final short codepoint242 = 242;
    public static final short codepoint243 = 243;
    public static final short codepoint244 = 244;
    public static final short codepoint245 = 245;
    public static final short codepoint246 = 246;
    public static final short codepoint247 = 247;
    public static final short codepoint248 = 248;
    public static final short codepoint249 = 249;
    public static final short codepoint250 = 250;
    public static final short codepoint251 = 251;
    public static final short codepoint252 = 252;
    public static final short codepoint253 = 253;
    public static final short codepoint254 = 254;
    public static final short codepoint255 = 255;
    public static final short codepoint256 = 256;
    public static final short codepoint257 = 257;
    public static final short codepoint259 = 259;
    public static final short codepoint260 = 260;
    public static final short codepoint261 = 261;
    public static final short codepoint262 = 262;
    public static final short codepoint263 = 263;
    public static final short codepoint264 = 264;
    public static final short codepoint265 = 265;
    public static final short codepoint266 = 266;
    public static final short codepoint267 = 267;
    public static final short codepoint268 = 268;
    public static final short codepoint269 = 269;
    public static final short codepoint270 = 270;
    public static final short codepoint271 = 271;
    public static final short codepoint272 = 272;
    public static final short codepoint273 = 273;
    public static final short codepoint274 = 274;
    public static final short codepoint275 = 275;
    public static final short codepoint276 = 276;
    public static final short codepoint277 = 277;
    public static final short codepoint278 = 278;
    public static final short codepoint279 = 279;
    public static final short codepoint280 = 280;
    public static final short codepoint281 = 281;
    public static final short codepoint282 = 282;
    public static final short codepoint283 = 283;
    public static final short codepoint284 = 284;
    public static final short codepoint285 = 285;
    public static final short codepoint286 = 286;
    public static final short codepoint287 = 287;
    public static final short codepoint288 = 288;
    public static final short codepoint289 = 289;
    public static final short codepoint290 = 290;
    public static final short codepoint291 = 291;
    public static final short codepoint292 = 292;
    public static final short codepoint293 = 293;
    public static final short codepoint294 = 294;
    public static final short codepoint295 = 295;
    public static final short codepoint296 = 296;
    public static final short codepoint297 = 297;
    public static final short codepoint298 = 298;
    public static final short codepoint299 = 299;
    public static final short codepoint300 = 300;
    public static final short codepoint301 = 301;
    public static final short codepoint302 = 302;
    public static final short codepoint304 = 304;
    public static final short codepoint305 = 305;
    public static final short codepoint306 = 306;
    public static final short codepoint309 = 309;
    public static final short codepoint310 = 310;
    public static final short codepoint311 = 311;
    public static final short codepoint312 = 312;
    public static final short codepoint313 = 313;
    public static final short codepoint314 = 314;
    public static final short codepoint315 = 315;
    public static final short codepoint316 = 316;
    public static final short codepoint317 = 317;
    public static final short codepoint318 = 318;
    public static final short codepoint319 = 319;
    public static final short codepoint320 = 320;
    public static final short codepoint321 = 321;
    public static final short codepoint322 = 322;
    public static final short codepoint323 = 323;
    public static final short codepoint324 = 324;
    public static final short codepoint325 = 325;
    public static final short codepoint326 = 326;
    public static final short codepoint327 = 327;
    public static final short codepoint328 = 328;
    public static final short codepoint329 = 329;
    public static final short codepoint330 = 330;
    public static final short codepoint331 = 331;
    public static final short codepoint332 = 332;
    public static final short codepoint333 = 333;
    public static final short codepoint334 = 334;
    public static final short codepoint335 = 335;
    public static final short codepoint336 = 336;
    public static final short codepoint337 = 337;
    public static final short codepoint338 = 338;
    public static final short codepoint339 = 339;
    public static final short codepoint340 = 340;
    public static final short codepoint341 = 341;
    public static final short codepoint342 = 342;
    public static final short codepoint343 = 343;
    public static final short codepoint344 = 344;
    public static final short codepoint345 = 345;
    public static final short codepoint346 = 346;
    public static final short codepoint347 = 347;
    public static final short codepoint348 = 348;
    public static final short codepoint349 = 349;
    public static final short codepoint350 = 350;
    public static final short codepoint351 = 351;
    public static final short codepoint352 = 352;
    public static final short codepoint353 = 353;
    public static final short codepoint354 = 354;
    public static final short codepoint355 = 355;
    public static final short codepoint356 = 356;
    public static final short codepoint357 = 357;
    public static final short codepoint358 = 358;
    public static final short codepoint359 = 359;
    public static final short codepoint360 = 360;
    public static final short codepoint361 = 361;
    public static final short codepoint362 = 362;
    public static final short codepoint363 = 363;
    public static final short codepoint364 = 364;
    public static final short codepoint365 = 365;
    public static final short codepoint366 = 366;
    public static final short codepoint368 = 368;
    public static final short codepoint369 = 369;
    public static final short codepoint370 = 370;
    public static final short codepoint371 = 371;
    public static final short codepoint372 = 372;
    public static final short codepoint373 = 373;
    public static final short codepoint374 = 374;
    public static final short codepoint375 = 375;
    public static final short codepoint376 = 376;
    public static final short codepoint377 = 377;
    public static final short codepoint378 = 378;
    public static final short codepoint379 = 379;
    public static final short codepoint380 = 380;
    public static final short codepoint381 = 381;
    public static final short codepoint382 = 382;
    public static final short codepoint383 = 383;
    public static final short codepoint386 = 386;
    public static final short codepoint387 = 387;
    public static final short codepoint388 = 388;
    public static final short codepoint389 = 389;
    public static final short codepoint390 = 390;
    public static final short codepoint391 = 391;
    public static final short codepoint392 = 392;
    public static final short codepoint393 = 393;
    public static final short codepoint394 = 394;
    public static final short codepoint395 = 395;
    public static final short codepoint396 = 396;
    public static final short codepoint397 = 397;
    public static final short codepoint398 = 398;
    public static final short codepoint399 = 399;
    public static final short codepoint400 = 400;
    public static final short codepoint401 = 401;
    public static final short codepoint402 = 402;
    public static final short codepoint403 = 403;
    public static final short codepoint404 = 404;
    public static final short codepoint405 = 405;
    public static final short codepoint406 = 406;
    public static final short codepoint407 = 407;
    public static final short codepoint408 = 408;
    public static final short codepoint409 = 409;
    public static final short codepoint410 = 410;
    public static final short codepoint411 = 411;
    public static final short codepoint412 = 412;
    public static final short codepoint413 = 413;
    public static final short codepoint414 = 414;
    public static final short codepoint415 = 415;
    public static final short codepoint416 = 416;
    public static final short codepoint417 = 417;
    public static final short codepoint418 = 418;
    public static final short codepoint419 = 419;
    public static final short codepoint420 = 420;
    public static final short codepoint421 = 421;
    public static final short codepoint422 = 422;
    public static final short codepoint423 = 423;
    public static final short codepoint424 = 424;
    public static final short codepoint425 = 425;
    public static final short codepoint426 = 426;
    public static final short codepoint427 = 427;
    public static final short codepoint428 = 428;
    public static final short codepoint429 = 429;
    public static final short codepoint430 = 430;
    public static final short codepoint431 = 431;
    public static final short codepoint432 = 432;
    public static final short codepoint433 = 433;
    public static final short codepoint434 = 434;
    public static final short codepoint435 = 435;
    public static final short codepoint436 = 436;
    public static final short codepoint437 = 437;
    public static final short codepoint438 = 438;
    public static final short codepoint439 = 439;
    public static final short codepoint440 = 440;
    public static final short codepoint441 = 441;
    public static final short codepoint442 = 442;
    public static final short codepoint443 = 443;
    public static final short codepoint444 = 444;
    public static final short codepoint445 = 445;
    public static final short codepoint446 = 446;
    public static final short codepoint447 = 447;
    public static final short codepoint448 = 448;
    public static final short codepoint449 = 449;
    public static final short codepoint450 = 450;
    public static final short codepoint451 = 451;
    public static final short codepoint452 = 452;
    public static final short codepoint453 = 453;
    public static final short codepoint454 = 454;
    public static final short codepoint455 = 455;
    public static final short codepoint456 = 456;
    public static final short codepoint457 = 457;
    public static final short codepoint458 = 458;
    public static final short codepoint459 = 459;
    public static final short codepoint460 = 460;
    public static final short codepoint461 = 461;
    public static final short codepoint462 = 462;
    public static final short codepoint463 = 463;
    public static final short codepoint464 = 464;
    public static final short codepoint465 = 465;
    public static final short codepoint466 = 466;
    public static final short codepoint467 = 467;
    public static final short codepoint468 = 468;
    public static final short codepoint469 = 469;
    public static final short codepoint470 = 470;
    public static final short codepoint471 = 471;
    public static final short codepoint472 = 472;
    public static final short codepoint473 = 473;
    public static final short codepoint474 = 474;
    public static final short codepoint475 = 475;
    public static final short codepoint476 = 476;
    public static final short codepoint477 = 477;
    public static final short codepoint478 = 478;
    public static final short codepoint479 = 479;
    /**
     * Parallel arrays indexed by column position, all allocated with the column count in
     * writeColumnMetadata; writeRows reads the type, length, scale and precision entries to encode
     * each value.
     */
    protected byte[] columnTypes;
    protected short[] columnLengths;
    protected byte[] columnScales;
    protected byte[] columnPrecisions;
    /**
     * Filled together with the other column arrays; they are protected, so subclasses can read
     * them once metadata has been written.
     */
    protected boolean[] columnNullable;
    protected String[] columnNames;
    /**
     * Null until the first prepareStatement call creates it; every later call reuses the same
     * factory.
     */
    private StatementFactory engine;
    
    protected StatementBase() {
    }
    
    /**
     * The statement-specific entry point; implementations receive the channel, the parsed SQL and
     * its arguments and report failures as ProtocolException.
     */
    public abstract void execute(ProtocolChannel channel, SqlText sql, Object[] args) throws ProtocolException;
    
    /**
     * Does nothing by default, so subclasses that hold no resources need not override it.
     */
    public void finish() throws ProtocolException {
    }
    
    /**
     * Encodes one batch into a fresh buffer with writeBatch and then sends the trailer carrying
     * the row count writeBatch returned. Every exception, including a ProtocolException raised
     * inside, is rethrown as a ProtocolException with code 16 and a message built by
     * DatabaseException.toMessage, so callers see a single error code for this path.
     */
    protected void sendBatch(final ProtocolChannel channel, final ParameterBatch batch, final short status, final boolean awaitReply) throws ProtocolException {
    	// A new buffer per batch, so nothing left from an earlier batch can end up in this one.
    	final PacketBuffer writeBatch_buffer = new PacketBuffer();
        try {
            final int writeBatch = this.writeBatch(channel, batch, writeBatch_buffer, awaitReply);
            // If the channel was cancelled while rows were written, the trailer is not sent at
            // all, and the batch ends without a row count.
            if (!channel.isCancelled()) {
                this.sendPacket(channel, writeBatch_buffer, status, writeBatch);
            }
        }
        catch (Exception ex) {
            throw new ProtocolException(16, DatabaseException.toMessage(ex));
        }
    }
    
    /**
     * Sends in two writes. The first flushes whatever is still in the buffer with status 0 and
     * empties it; the trailer is then written into the empty buffer and sent alone with status 3.
     * The trailer holds the channel identifier, the fixed value 16, the caller's status and the
     * row count; for example, a batch of 5 rows produces a trailer carrying 5.
     */
    public void sendPacket(final ProtocolChannel protocolChannel, final PacketBuffer packetBuffer, final short status, final int rowCount) throws ProtocolException {
        // Read once and reused for the trailer, so both writes belong to the same channel
        // identifier.
        final long columnIdentifier = protocolChannel.getIdentifier();
        sendOption(protocolChannel, (short)4, packetBuffer, false);
        PacketWriter.writeTrailer(packetBuffer, columnIdentifier, (short)16, status, rowCount);
        sendOption(protocolChannel, (short)4, packetBuffer, true);
    }
    
    /**
     * Writes the column header, then the rows, then flushes what remains, and returns the number
     * of rows written. It clears the channel's continuation first, so the batch is written as a
     * new one. Failures are wrapped with code 16, like sendBatch.
     */
    public int writeBatch(final ProtocolChannel protocolChannel, final ParameterBatch parameterBatch, final PacketBuffer packetBuffer, final boolean awaitReply) throws ProtocolException {
        int writeRows = 0;
        try {
            protocolChannel.setContinuation(null);
            // Must run before writeRows: it allocates and fills the column arrays that writeRows
            // indexes for each value.
            this.writeColumnMetadata(protocolChannel, parameterBatch.getDescribeInfo(), parameterBatch.getColumns(), packetBuffer);
            writeRows = this.writeRows(protocolChannel, parameterBatch, packetBuffer, awaitReply);
            // Rows sent one by one leave the buffer empty, but the final flush still runs; it is
            // skipped when the channel is cancelled.
            if (!protocolChannel.isCancelled()) {
                sendCommand(protocolChannel, (short)4, packetBuffer, 0);
            }
        }
        catch (Exception ex) {
            throw new ProtocolException(16, DatabaseException.toMessage(ex));
        }
        return writeRows;
    }
    
    /**
     * Encodes each row of the batch, starting with a marker byte followed by one value per column,
     * and returns how many rows were encoded. Without awaitReply each row is written right away.
     * With awaitReply each row goes through readReply, and a true result stops the loop and
     * records the row count in a continuation. For example, with 4 rows and readReply true on the
     * second row, the method returns 2 and the continuation holds 2. An empty batch returns 0 and
     * writes nothing.
     */
    public int writeRows(final ProtocolChannel protocolChannel, final ParameterBatch parameterBatch, final PacketBuffer packetBuffer, final boolean awaitReply) throws ProtocolException {
        final long columnIdentifier = protocolChannel.getIdentifier();
        final CharsetEncoding charsetEncoding = protocolChannel.getCharsetEncoding();
        int rowCount = 0;
        // The count comes from the batch, so the column arrays must have been filled for the same
        // columns by writeColumnMetadata; otherwise indexing them can go out of bounds.
        final int length = parameterBatch.getColumns().length;
        boolean readReply = false;
        // Captured before the loop; this local decides whether an existing continuation is updated
        // or a new one is stored.
        ContinuationState continuationState = protocolChannel.getContinuation();
        try {
            while (parameterBatch.next()) {
            	// Every row begins with the same fixed marker byte, ahead of its column values.
            	packetBuffer.writeByte((byte)209);
                for (int i = 0; i < length; ++i) {
                    final Object value = parameterBatch.getValue(i);
                    // Scale and precision are stored as bytes and widened back to short here; each
                    // value is encoded using the channel's identifier and charset.
                    PacketWriter.writeValue(packetBuffer, columnIdentifier, this.columnTypes[i], charsetEncoding, this.columnLengths[i], (short)this.columnScales[i], (short)this.columnPrecisions[i], value);
                }
                ++rowCount;
                // Chooses per row between waiting for a verdict from the channel and writing
                // without one.
                if (awaitReply) {
                    // The row is written and the buffer emptied; a false result means the batch
                    // continues with the next row.
                    readReply = readReply(protocolChannel, (short)4, packetBuffer, 0);
                    if (!readReply) {
                        continue;
                    }
                    // the reply interrupted the batch: remember how far it got
                    if (continuationState != null) {
                        // An existing continuation is updated in place with how many rows have
                        // been written so far, and no new object is created.
                        continuationState.setRowCount(rowCount);
                        break;
                    }
                    // Without a continuation, a new one records this statement, the batch and the
                    // row count on the channel, so the rest of the batch can be taken up later
                    // from that point.
                    protocolChannel.setContinuation(new ContinuationState(this, parameterBatch, rowCount));
                    break;
                }
                else {
                    // Each row is sent on its own with status 0, and the buffer is emptied for the
                    // next row.
                    sendCommand(protocolChannel, (short)4, packetBuffer, 0);
                }
            }
        }
        catch (Exception ex) {
            // Any failure while reading or encoding rows becomes a ProtocolException with code 16.
            throw new ProtocolException(16, DatabaseException.toMessage(ex));
        }
        // readReply holds only the result for the last row handled, so it is false when the loop
        // ran out of rows. In that case an existing continuation is completed and removed from the
        // channel. After an interrupted batch the continuation stays in place.
        if (!readReply && continuationState != null) {
            continuationState.complete(protocolChannel);
            protocolChannel.setContinuation(null);
        }
        return rowCount;
    }
    
    /**
     * Writes a header marker byte and the column count, then one entry per column. For each column
     * it records type, length, scale, precision, nullability and name in the instance arrays. Each
     * column entry is flushed to the channel on its own with status 0, so the buffer is empty when
     * the method returns normally. An IOException or ProtocolException reaches the caller
     * unchanged.
     */
    protected void writeColumnMetadata(final ProtocolChannel protocolChannel, final DescribeInfo describeInfo, final ColumnDescriptor2[] array, final PacketBuffer packetBuffer) throws IOException, ProtocolException {
        final long columnIdentifier = protocolChannel.getIdentifier();
        final CharsetEncoding charsetEncoding = protocolChannel.getCharsetEncoding();
        final int length = array.length;
        // The arrays are replaced, not reused, so their length always matches the current column
        // count, including zero columns.
        this.columnTypes = new byte[length];
        this.columnLengths = new short[length];
        this.columnScales = new byte[length];
        this.columnPrecisions = new byte[length];
        this.columnNullable = new boolean[length];
        this.columnNames = new String[length];
        int index = 0;
        try {
        	packetBuffer.writeByte((byte)129);
        	packetBuffer.writeCount(length);
            // Names come from the describe information only when it is present; otherwise null is
            // passed to writeColumn together with each column's own name.
            final String[] names = (describeInfo == null) ? null : NameExtractor.extractNames(describeInfo);
            for (int i = 0; i < length; ++i) {
                final ColumnDescriptor2 columnDescriptor2 = array[i];
                // column flag bits sent with the metadata
                short flags = 0;
                // Flags are built bit by bit. For example, an auto-increment, nullable, writable
                // column gets 0x1 | 0x10 = 0x11 (17). A read-only column that is neither
                // auto-increment nor nullable gets 0x4.
                if (columnDescriptor2.autoIncrement) {
                    flags |= 0x1;
                }
                if (!columnDescriptor2.writable) {
                    flags |= 0x4;
                }
                if (columnDescriptor2.nullable) {
                    flags |= 0x10;
                }
                // The column is encoded before its values are recorded, so an exception while
                // encoding leaves that slot and the later slots at their array defaults.
                PacketWriter.writeColumn(packetBuffer, columnIdentifier, names, columnDescriptor2.name, 0, columnDescriptor2.type, (short)columnDescriptor2.length, (byte)columnDescriptor2.scale, (byte)columnDescriptor2.precision, flags, charsetEncoding);
                this.columnTypes[index] = columnDescriptor2.type;
                // Casting keeps only the low bits: length is narrowed to 16 bits, and scale and
                // precision to 8 bits. The same narrowed values are written into the packet.
                this.columnLengths[index] = (short)columnDescriptor2.length;
                this.columnScales[index] = (byte)columnDescriptor2.scale;
                this.columnPrecisions[index] = (byte)columnDescriptor2.precision;
                this.columnNullable[index] = columnDescriptor2.nullable;
                this.columnNames[index] = columnDescriptor2.name;
                // index advances together with i, so each slot matches the column position in the
                // descriptor array.
                ++index;
                // Flushing after each column keeps the buffer holding at most one column entry at
                // a time.
                sendOption(protocolChannel, (short)4, packetBuffer, false);
            }
        }
        catch (IOException ex2) {
            throw ex2;
        }
        catch (ProtocolException ex) {
            throw ex;
        }
    }
    
    /**
     * Sends the buffer contents and returns the channel's verdict from writeAndCheck. The buffer
     * is emptied after the write whatever the result. writeRows treats true as the signal to stop
     * and save a continuation.
     */
    public static boolean readReply(final ProtocolChannel protocolChannel, final short type, final PacketBuffer packetBuffer, final int status) {
        final boolean b = protocolChannel.writeAndCheck(type, packetBuffer.getBytes(), status);
        packetBuffer.reset();
        return b;
    }
    
    /**
     * Writes the buffer with the caller's status and empties it, so the next encoding starts at an
     * empty buffer.
     */
    public static void sendCommand(final ProtocolChannel protocolChannel, final short type, final PacketBuffer packetBuffer, final int status) {
        protocolChannel.write(type, packetBuffer.getBytes(), status);
        packetBuffer.reset();
    }
    
    /**
     * Like sendCommand, but the status is chosen by the flag: 3 when true, 0 when false.
     * sendPacket uses both forms to flush pending bytes and then to send the trailer.
     */
    public static void sendOption(final ProtocolChannel protocolChannel, final short type, final PacketBuffer packetBuffer, final boolean b) {
        protocolChannel.write(type, packetBuffer.getBytes(), b ? 3 : 0);
        packetBuffer.reset();
    }
    
    /**
     * Same as the full overload, with no parameter list.
     */
    public ParameterBatch executeQuery(final ProtocolChannel protocolChannel, final SqlText sqlText, final int limit, final ConnectionContext connectionContext, final int[] counts) throws ProtocolException {
        return this.executeQuery(protocolChannel, sqlText, limit, connectionContext, counts, null);
    }
    
    /**
     * Picks the SQL to run, prepares it with statement type 1, applies the row limit and executes
     * it with the optional parameters. It returns a ParameterBatch built from the parsed
     * statement, the result and the channel identifier. The update count is written into counts[0]
     * when that array has at least one slot. Every failure becomes a ProtocolException with code
     * 15.
     */
    public ParameterBatch executeQuery(final ProtocolChannel protocolChannel, final SqlText sqlText, final int limit, final ConnectionContext connectionContext, final int[] counts, final List<Param> list) throws ProtocolException {
        try {
            String sql = null;
            // A parsed procedure call is written in the configured dialect; any other statement
            // runs from its text.
            if (sqlText.getStatement() != null) {
                // The dialect is read from the global configuration on each call, so a change to
                // that setting affects the next query.
                final Query query = Query.forDialect(Config.global.get(SettingKeys.Dialect));
                // Procedure detection uses the connection's metadata, so the same text can be
                // treated differently on different connections.
                if (new ProcedureDetector(connectionContext.getMetadata()).isProcedureCall(sqlText)) {
                    sql = query.translate(sqlText);
                }
            }
            // Covers three cases: no parsed statement, a statement that is not a procedure call,
            // or a translation that returned null. In each, the raw text is used.
            if (sql == null) {
                sql = sqlText.getText();
            }
            final StatementHandle handle = this.prepareStatement(connectionContext, 1, sql);
            // Applied before execution, so the limit takes effect in the run that produces the
            // result.
            handle.setLimit(limit);
            final ResultDescriptor result = handle.execute(list);
            // counts is an optional output; a null or empty array is left untouched, and slots
            // after the first are never written.
            if (counts != null && counts.length > 0) {
                counts[0] = result.getUpdateCount();
            }
            return new ParameterBatch(sqlText.getStatement(), result, protocolChannel.getIdentifier());
        }
        catch (Exception ex) {
            throw new ProtocolException(15, DatabaseException.toMessage(ex));
        }
    }
    
    /**
     * The first call creates the factory and stores it in engine; every call then delegates
     * creation of the handle to that same factory, passing the type and SQL unchanged.
     */
    public StatementHandle prepareStatement(final ConnectionContext connectionContext, final int type, final String sql) throws Exception {
        if (this.engine == null) {
            this.engine = new StatementFactory();
        }
        return this.engine.create(connectionContext, type, sql);
    }
}
