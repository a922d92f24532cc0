/*
 * Turns printout requests, received as JSON message strings, into a PDF identity-card application
 * form, then stores and records it. createPrintout passes each message to processMessage.
 * processMessage parses the request, loads the application and the identity that share the request
 * id, and calls identityPrintout to lay out the form as a stack of iText tables. identityPrintout
 * first calls init to load the fonts kept in instance fields, writes the PDF to a temporary file
 * and has watermark stamp a translucent background image onto every page of a second file, whose
 * bytes it returns. processMessage then uploads those bytes to the documents bucket and saves a
 * Printout entity that holds the same bytes in Base64.
 */
package io.selrotia.dst.central.service;

import com.google.gson.Gson;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.selrotia.dst.commons.config.FingerprintConfig;
import io.selrotia.dst.commons.config.ObjectState;
import io.selrotia.dst.commons.config.StorageBucket;
import io.selrotia.dst.commons.config.flow.DocumentType;
import io.selrotia.dst.commons.domain.entity.Application;
import io.selrotia.dst.commons.domain.entity.Fingerprint;
import io.selrotia.dst.commons.domain.entity.Identity;
import io.selrotia.dst.commons.domain.entity.Printout;
import io.selrotia.dst.commons.domain.repository.ApplicationRepository;
import io.selrotia.dst.commons.domain.repository.CountryRepository;
import io.selrotia.dst.commons.domain.repository.IdentificationDocumentTypeRepository;
import io.selrotia.dst.commons.domain.repository.IdentityRepository;
import io.selrotia.dst.commons.domain.repository.PrintoutRepository;
import io.selrotia.dst.commons.domain.repository.SignatureRepository;
import io.selrotia.dst.commons.dto.flow.DemographicDataDTO;
import io.selrotia.dst.commons.dto.flow.IdentityPersonalDetailsDTO;
import io.selrotia.dst.commons.dto.flow.IdentityWitnessDetailsDTO;
import io.selrotia.dst.commons.dto.kafka.ICAOResponseDTO;
import io.selrotia.dst.commons.dto.kafka.PrintoutRequestDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The service keeps state between calls: init overwrites the five Font fields at the start of
 * every identityPrintout, and they stay null until the first printout begins.
 */
@Service
public class PrintoutService {
    private static final Logger log = LogManager.getLogger(PrintoutService.class);
    private final SignatureRepository signatureRepository;
    /**
     * Root directory for scratch files. identityPrintout and watermark write into its temp
     * subdirectory, which must already exist, because neither Files.copy nor FileOutputStream
     * creates missing parent directories. Spring injects this field after construction, so it is
     * still unset inside the constructor.
     */
    @Value("${dst.storage}")
    private String storagePath;
    private final Gson gson;
    private final ApplicationRepository applicationRepository;
    private final IdentityRepository identityRepository;
    private final PrintoutRepository printoutRepository;
    private final CountryRepository countryRepository;
    private final MinioClient minioClient;
    private final IdentificationDocumentTypeRepository identificationDocumentTypeRepository;
    /**
     * Image that watermark stamps as the translucent page background. It is looked up as a
     * classpath resource through the class loader, not as a file system path.
     */
    public static final String BACKGROUND_POLICE = "images/BACKGROUND_POLICE.jpg";
    /**
     * Font files read by init. Each one is embedded into every generated PDF.
     */
    private static final String FONT = "fonts/calibri/Calibri Regular.ttf";
    private static final String FONT_BOLD = "fonts/calibri/Calibri Bold.ttf";
    private static final String FONT_BOLD_ITALIC = "fonts/calibri/Calibri Bold Italic.ttf";
    /**
     * Only init sets these. Every cell and paragraph built in identityPrintout uses one of them,
     * so init has to run before any layout code.
     */
    private Font fRegular;
    private Font fSmall;
    private Font fSmallBold;
    private Font fBold;
    private Font fBoldItalic;
    /**
     * Point sizes: SIZE_NORMAL backs fRegular, fBold and fBoldItalic, while SIZE_SMALL backs
     * fSmall and fSmallBold, which are used for the small captions under signature boxes.
     */
    private static final float SIZE_NORMAL = 10f;
    private static final float SIZE_SMALL = 8f;

    /**
     * Handles a batch of raw JSON messages one after another and logs how long each took in
     * milliseconds. processMessage catches failures in the PDF, upload and save steps. An
     * exception thrown earlier, for example by malformed JSON or a null flow, escapes forEach, and
     * the rest of the batch is not processed.
     */
    public void createPrintout(List<String> messages) {
        messages.forEach(message -> {
            Long tStart = System.currentTimeMillis();
            processMessage(message);
            Long tEnd = System.currentTimeMillis();
            log.info("Processed Printout creation event in {}-milliseconds",
                    tEnd - tStart);
        });
    }

    /**
     * Only requests whose flow matches the IDENTITY document type code, compared without regard to
     * case, are handled; any other flow is ignored and nothing is logged. The same request id is
     * used as the key for both the Identity lookup and the Application lookup, so both rows must
     * exist under that one id.
     */
    private void processMessage(String message) {
        PrintoutRequestDTO request = gson.fromJson(message, PrintoutRequestDTO.class);
        if (request.getFlow().equalsIgnoreCase(DocumentType.IDENTITY.code())) {
            Optional<Identity> optionalIdentity = identityRepository.findById(request.getId());
            Optional<Application> optionalApplication = applicationRepository.findById(request.getId());
            if (optionalApplication.isPresent() && optionalIdentity.isPresent()) {
                log.info("Requested printout on application {}", optionalApplication.get().getId());
                try {
                    //Create the printout
                    InputStream inputStream = identityPrintout(request, optionalApplication.get(), optionalIdentity.get());
                    // The whole PDF is buffered in memory because its bytes are needed twice: once
                    // for the bucket upload and once for the Base64 copy stored on the entity.
                    byte[] pdfByteArray = inputStream.readAllBytes();
                    // The object name is the printout id plus .pdf, the same name stored as the
                    // entity's file, so the record points at the uploaded object.
                    String file = request.getPrintoutId() + ".pdf";

                    //Store it in the storage resource
                    final PutObjectArgs args = PutObjectArgs.builder()
                            .bucket(StorageBucket.documents.name())
                            .object(file)
                            .stream(new ByteArrayInputStream(pdfByteArray), pdfByteArray.length, -1)
                            .build();
                    // The upload runs before the entity is saved, so if putObject throws, the
                    // catch below logs the error and no Printout row is written. Passing the known
                    // length together with a part size of -1 lets the MinIO client choose the
                    // multipart part size itself.
                    minioClient.putObject(args);
                    inputStream.close();

                    //Finally, create the printout entity
                    Printout p = new Printout();
                    // The printout id from the request becomes the entity's primary key, so
                    // replaying the same request targets the same id.
                    p.setId(request.getPrintoutId());
                    p.setFile(request.getPrintoutId() + ".pdf");
                    p.setFlow(request.getFlow());
                    p.setState(ObjectState.SUBMITTED);
                    p.setCreatedOn(new Date());
                    // The entity keeps a Base64 copy of the PDF next to the bucket object. Base64
                    // grows the data by about a third: a 300000-byte PDF becomes a
                    // 400000-character string.
                    p.setFileEncoded(Base64.getEncoder().encodeToString(pdfByteArray));
                    printoutRepository.save(p);
                    log.info("Printout completed for application {}", optionalApplication.get().getId());
                } catch (Exception e) {
                    // Any exception from layout, temp-file I/O, upload or save is logged with its
                    // stack trace and swallowed, so the next message in the batch still runs.
                    log.error("Error while creating printout: {}", e.getMessage(), e);
                }
            } else {
                // Reached when either the identity or the application is missing for the requested
                // id.
                log.error("Requested printout on non-existent application");
            }
        }
    }

    /**
     * Builds five Font objects from three font files: regular at 10 and 8 points, bold at 10 and 8
     * points, and bold italic at 10 points. IDENTITY_H selects a Unicode horizontal encoding so
     * the Greek text renders, and EMBEDDED stores the font data inside the PDF. Every printout
     * calls this, so the files are read again each time.
     */
    private void init() throws DocumentException, IOException {
        BaseFont bfRegular = BaseFont.createFont(FONT, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        BaseFont bfBold = BaseFont.createFont(FONT_BOLD, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        BaseFont bfBoldItalic = BaseFont.createFont(FONT_BOLD_ITALIC, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);

        this.fRegular = new Font(bfRegular, SIZE_NORMAL);
        this.fSmall = new Font(bfRegular, SIZE_SMALL);
        this.fSmallBold = new Font(bfBold, SIZE_SMALL);
        this.fBold = new Font(bfBold, SIZE_NORMAL);
        this.fBoldItalic = new Font(bfBoldItalic, SIZE_NORMAL);
    }

    /**
     * Builds the form as full-width tables: the header, then part1 to part18, with part81 placed
     * after part8. It adds them to an in-memory document in that order, then passes the result
     * through watermark by way of two temporary files. It returns the stamped bytes as a stream
     * that the caller must read. Three JSON columns feed the layout: the application's demographic
     * data and the identity's personal and witness details.
     */
    private InputStream identityPrintout(PrintoutRequestDTO dto, Application application, Identity identity) throws DocumentException, IOException {
        // This call must come first, because it creates every Font used below.
        init();
        DemographicDataDTO demographicData = gson.fromJson(application.getDemographicData(), DemographicDataDTO.class);
        IdentityPersonalDetailsDTO personalDetails = gson.fromJson(identity.getPersonDetails(), IdentityPersonalDetailsDTO.class);
        IdentityWitnessDetailsDTO witnessDetails = gson.fromJson(identity.getWitnessDetails(), IdentityWitnessDetailsDTO.class);

        // Used only for the issue-date line in the header, which prints today's date as
        // day/month/year.
        String datePattern = "dd/MM/yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);

        // Header layout in three columns. The photo spans both rows of column 1, the title block
        // spans columns 2 and 3 of row 1, and the application number and issuing details fill row
        // 2. The relative widths add up to 17.94, the same total as every table below, so shared
        // edges line up from table to table. For example, the 3.94 label column is about 22% of
        // the page width in every table.
        PdfPTable header = new PdfPTable(3);
        header.setWidths(new float[]{3.94f, 4.75f, 9.25f});
        header.setWidthPercentage(100);

        // The Base64 decode sits outside the try, so only a failure to parse the decoded bytes as
        // an image falls back to the text placeholder.
        byte[] decodedImg = Base64.getDecoder().decode(identity.getPhoto().getImageEncoded());
        //cell 1
        PdfPCell h1;
        try {
            Image image = Image.getInstance(decodedImg);
            // 110 by 137.5 points is a 4:5 box. The image is forced to exactly that size whatever
            // its own ratio. The box fits within the 150 points of the two rows it spans: 80 for
            // the title row and 70 for the row below.
            image.scaleAbsolute(110, 137.5f);
            h1 = new PdfPCell(image);
        } catch (Exception e) {
            h1 = new PdfPCell(new Phrase("ΦΩΤΟΓΡΑΦΙΑ", fRegular));
        }
        h1.setRowspan(2);
        h1.setPadding(0);
        h1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        h1.setHorizontalAlignment(Element.ALIGN_CENTER);
        h1.setUseAscender(true);
        h1.setUseDescender(true);

        //cell 2
        PdfPCell h2 = new PdfPCell();
        // Spanning columns 2 and 3 fills row 1 together with the row-spanning photo, so the next
        // two cells start row 2.
        h2.setColspan(2);
        h2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        h2.setHorizontalAlignment(Element.ALIGN_CENTER);
        h2.setFixedHeight(80);
        h2.setUseAscender(true);
        h2.setUseDescender(true);

        Paragraph hp;
        hp = new Paragraph("ΑΡΧΗΓΕΙΟ ΕΛΛΗΝΙΚΗΣ ΑΣΤΥΝΟΜΙΑΣ", fBold);
        hp.setAlignment(Element.ALIGN_CENTER);
        h2.addElement(hp);
        hp = new Paragraph("ΚΛΑΔΟΣ ΑΣΦΑΛΕΙΑΣ / ΔΙΕΥΘΥΝΣΗ ΚΡΑΤΙΚΗΣ ΑΣΦΑΛΕΙΑΣ", fBold);
        hp.setAlignment(Element.ALIGN_CENTER);
        h2.addElement(hp);
        hp = new Paragraph("ΑΙΤΗΣΗ ΕΚΔΟΣΗΣ ΔΕΛΤΙΟΥ ΤΑΥΤΟΤΗΤΑΣ – ΥΠΕΥΘΥΝΗ ΔΗΛΩΣΗ", fBold);
        hp.setAlignment(Element.ALIGN_CENTER);
        h2.addElement(hp);
        hp = new Paragraph("(Συμπληρώνεται από την Αρχή Έκδοσης)", fSmallBold);
        hp.setAlignment(Element.ALIGN_CENTER);
        h2.addElement(hp);
        h2.setPadding(0);

        //cell 3
        PdfPCell h3 = new PdfPCell();
        // Holds the application number and, when the photo failed its checks, a bold notice that
        // the ICAO checks were bypassed.
        h3.setPadding(0);
        h3.setPaddingLeft(10);
        h3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        h3.setHorizontalAlignment(Element.ALIGN_LEFT);

        Phrase ph;
        ph = new Phrase("Αριθμός Αίτησης:", fRegular);
        h3.addElement(ph);
        // The application number printed here is the demographic code, the same value that later
        // names the stamped file.
        ph = new Phrase(application.getDemographicCode(), fRegular);
        h3.addElement(ph);

        // The photo's checks are stored as JSON. Only the pass flag of the parsed ICAO response is
        // read.
        ICAOResponseDTO icaoResponse = gson.fromJson(identity.getPhoto().getChecks(), ICAOResponseDTO.class);

        if(!icaoResponse.getPass()) {
            ph = new Phrase("Έγινε παράκαμψη των ελέγχων ICAO", fBold);
            h3.addElement(ph);
        }

        h3.setFixedHeight(70);
        h3.setUseAscender(true);
        h3.setUseDescender(true);

        PdfPCell h4 = new PdfPCell();
        h4.setPadding(0);
        h4.setPaddingLeft(10);
        h4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        h4.setHorizontalAlignment(Element.ALIGN_LEFT);

        // Second cell of row 2: the issuing authority's name, today's date and the deposit number
        // taken from the personal details.
        ph = new Phrase("ΑΡΧΗ ΕΚΔΟΣΗΣ: " + application.getAuthority().getName(), fRegular);
        h4.addElement(ph);
        ph = new Phrase("ΗΜΕΡΟΜΗΝΙΑ: " + dateFormat.format(new Date()), fRegular);
        h4.addElement(ph);
        ph = new Phrase("ΑΡΙΘΜΟΣ ΠΑΡΑΒΟΛΟΥ ΕΚΔΟΣΗΣ: " + personalDetails.getDepositNo(), fRegular);
        h4.addElement(ph);

        h4.setFixedHeight(70);
        h4.setUseAscender(true);
        h4.setUseDescender(true);

        // Cells must be added in this order. iText fills cells left to right and row by row,
        // skipping slots taken by the row-spanning h1, so h3 and h4 land in columns 2 and 3 of row
        // 2.
        header.addCell(h1);
        header.addCell(h2);
        header.addCell(h3);
        header.addCell(h4);


        /**
         * Start of first table and second
         */
        PdfPTable part1 = new PdfPTable(2);
        // Each two-column table has a 3.94 label column and a 14.0 value column. addTableRow2 adds
        // exactly one label/value pair, so each call here makes one row.
        part1.setWidths(new float[]{3.94f, 14.0f});
        part1.setWidthPercentage(100);

        // Greek and Latin spellings alternate row by row; the father's and mother's surnames
        // appear only in Greek.
        addTableRow2("ΕΠΩΝΥΜΟ", personalDetails.getLastnameGreek(), part1, fRegular);
        addTableRow2("SURNAME", personalDetails.getLastnameLatin(), part1, fRegular);
        addTableRow2("ΟΝΟΜΑ", personalDetails.getFirstnameGreek(), part1, fRegular);
        addTableRow2("NAME", personalDetails.getFirstnameLatin(), part1, fRegular);
        addTableRow2("ΟΝΟΜΑ ΠΑΤΕΡΑ", personalDetails.getFatherFirstnameGreek(), part1, fRegular);
        addTableRow2("FATHER’S NAME", personalDetails.getFatherFirstnameLatin(), part1, fRegular);
        addTableRow2("ΕΠΩΝΥΜΟ ΠΑΤΕΡΑ", personalDetails.getFatherLastnameGreek(), part1, fRegular);
        addTableRow2("ΟΝΟΜΑ ΜΗΤΕΡΑΣ", personalDetails.getMotherFirstnameGreek(), part1, fRegular);
        addTableRow2("MOTHER’S NAME", personalDetails.getMotherFirstnameLatin(), part1, fRegular);
        addTableRow2("ΕΠΩΝΥΜΟ ΜΗΤΕΡΑΣ", personalDetails.getMotherLastnameGreek(), part1, fRegular);

        // With four columns, the two addTableRow2 calls below fill a single row: place of birth
        // with its value, then country of birth with its value.
        PdfPTable part2 = new PdfPTable(4);
        part2.setWidths(new float[]{3.94f, 6.75f, 3.25f, 4.0f});
        part2.setWidthPercentage(100);

        addTableRow2("ΤΟΠΟΣ ΓΕΝΝΗΣΗΣ", personalDetails.getBirthPlaceGreek(), part2, fRegular);
        addTableRow2("ΧΩΡΑ ΓΕΝΝΗΣΗΣ", personalDetails.getBirthCountry(), part2, fRegular);

        PdfPTable part3 = new PdfPTable(2);
        part3.setWidths(new float[]{3.94f, 14.0f});
        part3.setWidthPercentage(100);

        addTableRow2("PLACE OF BIRTH", personalDetails.getBirthPlaceLatin(), part3, fRegular);

        // With six columns, the three calls below share one row: birth date, sex and blood group.
        PdfPTable part4 = new PdfPTable(6);
        part4.setWidths(new float[]{3.94f, 3.25f, 2.25f, 3.75f, 2.0f, 2.75f});
        part4.setWidthPercentage(100);

        //1995-01-16
        String bd = personalDetails.getBirthDate();
        // The stored birth date is expected as year-month-day. For example, 1995-01-16 splits into
        // three parts and is printed as 16/01/1995. Any value that does not split into exactly
        // three parts on '-' is printed unchanged.
        String[] bdParts = personalDetails.getBirthDate().split("-");
        if (bdParts.length == 3) {
            bd = bdParts[2] + "/" + bdParts[1] + "/" + bdParts[0];
        }
        addTableRow2("ΗΜ. ΓΕΝΝΗΣΗΣ", bd, part4, fRegular);
        // Sex and blood group are read as description strings from the application's demographic
        // data, not from the personal details.
        addTableRow2("ΦΥΛΟ / SEX", demographicData.getGenderDesc(), part4, fRegular);
        addTableRow2("ΟΜ. ΑΙΜ.", demographicData.getBloodCatDesc(), part4, fRegular);

        PdfPTable part5 = new PdfPTable(4);
        part5.setWidths(new float[]{3.94f, 9.25f, 2.0f, 2.75f});
        part5.setWidthPercentage(100);

        addTableRow2("ΔΗΜΟΣ ΕΓΓΡΑΦΗΣ", personalDetails.getCitizen(), part5, fRegular);
        // A missing height prints an empty value cell rather than the text null. Otherwise
        // intValue() keeps only the whole-number part.
        if (personalDetails.getHeight() == null) {
            addTableRow2("ΥΨΟΣ", "", part5, fRegular);
        } else {
            addTableRow2("ΥΨΟΣ", String.valueOf(personalDetails.getHeight().intValue()), part5, fRegular);
        }

        PdfPTable part6 = new PdfPTable(4);
        part6.setWidths(new float[]{3.94f, 6.75f, 2.5f, 4.75f});
        part6.setWidthPercentage(100);

        addTableRow2("ΑΡ. ΔΗΜΟΤΟΛΟΓΙΟΥ", personalDetails.getRegistrationNo(), part6, fRegular);
        // Nationality is a fixed text, not read from any of the input data.
        addTableRow2("ΙΘΑΓΕΝΕΙΑ", "ΕΛΛΗΝΙΚΗ / GRC", part6, fRegular);

        PdfPTable part7 = new PdfPTable(4);
        part7.setWidths(new float[]{3.94f, 9.25f, 1.0f, 3.75f});
        part7.setWidthPercentage(100);

        addTableRow2("ΔΙΕΥΘ. ΚΑΤΟΙΚΙΑΣ", personalDetails.getAddress(), part7, fRegular);
        addTableRow2("Τ.Κ.", personalDetails.getPostCode(), part7, fRegular);

        PdfPTable part8 = new PdfPTable(4);
        part8.setWidths(new float[]{3.94f, 9.25f, 2.0f, 2.75f});
        part8.setWidthPercentage(100);

        addTableRow2("ΠΟΛΗ ΚΑΤΟΙΚΙΑΣ", personalDetails.getTown(), part8, fRegular);
        addTableRow2("ΤΗΛΕΦΩΝΟ", personalDetails.getPhone(), part8, fRegular);

        PdfPTable part81 = new PdfPTable(2);
        part81.setWidths(new float[]{3.94f, 14.0f});
        part81.setWidthPercentage(100);
        addTableRow2("e-MAIL", personalDetails.getEmail(), part81, fRegular);

        PdfPTable part9 = new PdfPTable(1);
        part9.setWidths(new int[]{1});
        part9.setWidthPercentage(100);

        // The declaration is built from fixed sentences plus an ending chosen by the replacement
        // flag.
        String t = "Με ατομική ευθύνη και γνωρίζοντας τις κυρώσεις που προβλέπονται από τις διατάξεις της παραγράφου 6 ";
        t += "του άρθρου 22 του Ν. 1599/1986 παρακαλώ να μου χορηγήσετε δελτίο ταυτότητας λόγω ";
        // A flag of 0 ends the sentence with the initial-issue wording. Any other value appends
        // the replacement reason description, the connecting words, the previous card number from
        // getAdtAnt and the closing words.
        if (demographicData.getIsReplacement() == 0) {
            t += "ΑΡΧΙΚΗΣ ΕΚΔΟΣΗΣ.";
        } else {
            t += demographicData.getAdtReplacementReasonDesc();
            t += " του υπ’ αριθ. ";
            t += demographicData.getAdtAnt();
            t += " δελτίου ταυτότητας.";
        }

        PdfPCell cell4 = new PdfPCell(new Phrase(t, fRegular));
        cell4.setPadding(2);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
        // The fixed 42-point height keeps the declaration box the same size whichever ending was
        // chosen.
        cell4.setFixedHeight(42);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part9.addCell(cell4);

        // Applicant signature block. The label spans two rows. Row 1 holds an empty box for a
        // handwritten signature and the signature pad box; row 2 holds their small captions. The
        // captions have no top border and the boxes above have no bottom border, so each box and
        // its caption read as one frame.
        PdfPTable part10 = new PdfPTable(3);
        part10.setWidths(new float[]{3.94f, 6.75f, 7.25f});
        part10.setWidthPercentage(100);

        cell4 = new PdfPCell(new Phrase("ΥΠΟΓΡΑΦΗ ΑΙΤΟΥΝΤΟΣ", fRegular));
        cell4.setRowspan(2);
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(68);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part10.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("", fSmall));
        cell4.setRowspan(1);
        cell4.setBorderWidthBottom(0);
        cell4.setFixedHeight(50);
        part10.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("", fSmall));
        cell4.setRowspan(1);
        cell4.setBorderWidthBottom(0);
        cell4.setFixedHeight(50);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);

        // A stored signature is decoded and scaled into the box; if its bytes cannot be parsed as
        // an image, the cell stays empty. With no stored signature, the cell instead shows a
        // notice that the applicant could not sign, pushed down by 20 points of top padding.
        if (identity.getSignature() != null) {
            byte[] decodedSign = Base64.getDecoder().decode(identity.getSignature().getImageEncoded());
            try {
                Image image = Image.getInstance(decodedSign);
                image.setAlignment(Element.ALIGN_CENTER);
                image.setAlignment(Element.ALIGN_MIDDLE);
                cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                // scaleToFit keeps the image's aspect ratio. For example, a 600 by 100 image is
                // scaled by 0.2 to 120 by 20, which fits within the 120 by 40 limit.
                image.scaleToFit(120, 40);
                cell4.addElement(image);
            } catch (Exception e) {
                /*no-op*/
            }
        } else {
            Paragraph p = new Paragraph("ΑΔΥΝΑΜΙΑ ΥΠΟΓΡΑΦΗΣ", fRegular);
            p.setAlignment(Element.ALIGN_CENTER);
            p.setAlignment(Element.ALIGN_MIDDLE);
            p.setExtraParagraphSpace(20);
            p.setFirstLineIndent(52);
            cell4.setPaddingTop(20);
            cell4.addElement(p);
        }
        part10.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("(ΧΕΙΡΟΓΡΑΦΗ)", fSmall));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setBorderWidthTop(0);
        cell4.setFixedHeight(5);
        part10.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("(ΑΠΟ SIGNATURE PAD)", fSmall));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setBorderWidthTop(0);
        cell4.setFixedHeight(5);
        part10.addCell(cell4);

        PdfPTable part11 = new PdfPTable(2);
        part11.setWidths(new float[]{3.94f, 14.0f});
        part11.setWidthPercentage(100);

        // The witness names and document number come from the witness JSON, while the document
        // type description comes from the application's demographic data.
        addTableRow2("ΕΠΩΝΥΜΟ ΜΑΡΤΥΡΑ", witnessDetails.getLastname(), part11, fRegular);
        addTableRow2("ΟΝΟΜΑ ΜΑΡΤΥΡΑ", witnessDetails.getFirstname(), part11, fRegular);

        PdfPTable part12 = new PdfPTable(4);
        part12.setWidths(new float[]{3.94f, 6.75f, 3.25f, 4.0f});
        part12.setWidthPercentage(100);

        addTableRow2("ΑΡΙΘΜΟΣ ΕΓΓΡΑΦΟΥ", witnessDetails.getDocumentNumber(), part12, fRegular);
        addTableRow2("ΕΙΔΟΣ ΕΓΓΡΑΦΟΥ", demographicData.getWitnessIdtypeDesc(), part12, fRegular);

        PdfPTable part13 = new PdfPTable(1);
        part13.setWidths(new int[]{1});
        part13.setWidthPercentage(100);

        cell4 = new PdfPCell(new Phrase("ΒΕΒΑΙΩΝΩ ΤΑ ΣΤΟΙΧΕΙΑ ΤΟΥ ΑΝΩΤΕΡΩ ΕΝΔΙΑΦΕΡΟΜΕΝΟΥ ΚΑΙ ΕΙΚΟΝΙΖΟΜΕΝΟΥ", fBold));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(18);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part13.addCell(cell4);

        PdfPTable part14 = new PdfPTable(2);
        part14.setWidths(new float[]{3.94f, 14.0f});
        part14.setWidthPercentage(100);

        cell4 = new PdfPCell(new Phrase("ΥΠΟΓΡΑΦΗ ΜΑΡΤΥΡΑ", fRegular));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(42);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part14.addCell(cell4);
        // Empty box left for the witness's handwritten signature.
        cell4 = new PdfPCell(new Phrase("", fRegular));
        cell4.setFixedHeight(42);
        part14.addCell(cell4);

        PdfPTable part15 = new PdfPTable(1);
        part15.setWidths(new int[]{1});
        part15.setWidthPercentage(100);

        cell4 = new PdfPCell(new Phrase("ΛΗΨΗ ΔΑΚΤΥΛΙΚΩΝ ΑΠΟΤΥΠΩΜΑΤΩΝ", fBold));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(18);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part15.addCell(cell4);

        PdfPTable part16 = new PdfPTable(1);

        // Inability descriptions longer than 180 characters are cut to their first 180 characters
        // plus "...", so a 250-character text prints as 183 characters. Cells in the inability
        // branches are 30 points high; the two-fingerprint row keeps the 28-point default.
        int descLimit = 180;
        float fingerHeight = 28f;
        if (identity.getFingerprintTemporary()) {
            part16 = new PdfPTable(1);
            part16.setWidthPercentage(100);
            fingerHeight = 30f;
            String tTemp = "ΠΡΟΣΩΡΙΝΗ ΑΔΥΝΑΜΙΑ\n";
            tTemp += identity.getFingerprintTemporaryDesc().length() > descLimit ?
                    StringUtils.substring(identity.getFingerprintTemporaryDesc(), 0, descLimit) + "..." :
                    identity.getFingerprintTemporaryDesc();
            cell4 = new PdfPCell(new Phrase(tTemp, fRegular));
            cell4.setPadding(0);
            cell4.setPaddingLeft(2);
            cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setFixedHeight(fingerHeight);
            cell4.setUseAscender(true);
            cell4.setUseDescender(true);
            part16.addCell(cell4);
        }
        // This check runs after the temporary case and builds a fresh table, so when both flags
        // are set only the permanent-inability text is printed.
        if (identity.getFingerprintPermanent()) {
            part16 = new PdfPTable(1);
            part16.setWidthPercentage(100);
            fingerHeight = 30f;
            String tTemp = "ΜΟΝΙΜΗ ΑΔΥΝΑΜΙΑ\n";
            tTemp += identity.getFingerprintPermanentDesc().length() > descLimit ?
                    StringUtils.substring(identity.getFingerprintPermanentDesc(), 0, descLimit) + "..." :
                    identity.getFingerprintPermanentDesc();
            cell4 = new PdfPCell(new Phrase(tTemp, fRegular));
            cell4.setPadding(0);
            cell4.setPaddingLeft(2);
            cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setFixedHeight(fingerHeight);
            cell4.setUseAscender(true);
            cell4.setUseDescender(true);
            part16.addCell(cell4);
        }

        // With neither flag set, the row shows two cells, 8.69 and 9.25 wide, one for each
        // captured fingerprint.
        if (!identity.getFingerprintTemporary() && !identity.getFingerprintPermanent()) {
            String finger1 = "";
            String finger2 = "";
            part16 = new PdfPTable(2);
            part16.setWidths(new float[]{8.69f, 9.25f});
            part16.setWidthPercentage(100);

            // Each fingerprint is printed as the hand's short name, the finger's short name, and
            // the quality followed by %. The finger code is resolved against the enum of the
            // matching hand. If the hand is neither RIGHT nor LEFT, the text stays empty.
            if (identity.getFingerprint1() != null) {
                Fingerprint fingerprint = identity.getFingerprint1();
                FingerprintConfig.Hand hand = fingerprint.getHand();
                if (hand.equals(FingerprintConfig.Hand.RIGHT)) {
                    FingerprintConfig.Right right = FingerprintConfig.Right.fromCode(fingerprint.getFinger());
                    finger1 = hand.shortName() + " " + right.shortName() + " " + fingerprint.getQuality() + "%";
                }
                if (hand.equals(FingerprintConfig.Hand.LEFT)) {
                    FingerprintConfig.Left left = FingerprintConfig.Left.fromCode(fingerprint.getFinger());
                    finger1 = hand.shortName() + " " + left.shortName() + " " + fingerprint.getQuality() + "%";
                }
            } else {
                // A missing first fingerprint prints an unknown-value marker. A missing second
                // fingerprint prints a notice that there is no second one.
                finger1 = "<ΑΓΝΩΣΤΗ ΤΙΜΗ>";
            }
            if (identity.getFingerprint2() != null) {
                Fingerprint fingerprint = identity.getFingerprint2();
                FingerprintConfig.Hand hand = fingerprint.getHand();
                if (hand.equals(FingerprintConfig.Hand.RIGHT)) {
                    FingerprintConfig.Right right = FingerprintConfig.Right.fromCode(fingerprint.getFinger());
                    finger2 = hand.shortName() + " " + right.shortName() + " " + fingerprint.getQuality() + "%";
                }
                if (hand.equals(FingerprintConfig.Hand.LEFT)) {
                    FingerprintConfig.Left left = FingerprintConfig.Left.fromCode(fingerprint.getFinger());
                    finger2 = hand.shortName() + " " + left.shortName() + " " + fingerprint.getQuality() + "%";
                }
            } else {
                finger2 = "ΧΩΡΙΣ ΔΕΥΤΕΡΟ ΔΑΧΤΥΛΙΚΟ ΑΠΟΤΥΠΩΜΑ";
            }

            cell4 = new PdfPCell(new Phrase(finger1, fRegular));
            cell4.setPadding(0);
            cell4.setPaddingLeft(2);
            cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setFixedHeight(fingerHeight);
            cell4.setUseAscender(true);
            cell4.setUseDescender(true);
            part16.addCell(cell4);

            cell4 = new PdfPCell(new Phrase(finger2, fRegular));
            cell4.setPadding(0);
            cell4.setPaddingLeft(2);
            cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setFixedHeight(fingerHeight);
            cell4.setUseAscender(true);
            cell4.setUseDescender(true);
            part16.addCell(cell4);
        }

        PdfPTable part17 = new PdfPTable(1);
        part17.setWidths(new int[]{1});
        part17.setWidthPercentage(100);

        cell4 = new PdfPCell(new Phrase("ΕΛΕΓΧΕΤΑΙ ΚΑΙ ΒΕΒΑΙΩΝΕΤΑΙ Η ΑΚΡΙΒΕΙΑ ΤΩΝ ΣΤΟΙΧΕΙΩΝ ΤΗΣ ΑΙΤΗΣΗΣ", fBold));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(18);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part17.addCell(cell4);

        // Two rows of three columns: first the receiving officer, then the commander. Each label
        // is followed by a name/rank caption and a signature caption, both aligned to the bottom
        // of 50-point boxes so there is room above for handwriting.
        PdfPTable part18 = new PdfPTable(3);
        part18.setWidths(new float[]{3.94f, 6.75f, 7.25f});
        part18.setWidthPercentage(100);

        cell4 = new PdfPCell(new Phrase("Ο ΠΑΡΑΛΑΒΩΝ", fRegular));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(50);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part18.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("(ΟΝΟΜΑΤΕΠΩΝΥΜΟ/ΒΑΘΜΟΣ)", fSmall));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(50);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part18.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("(ΥΠΟΓΡΑΦΗ)", fSmall));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(50);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part18.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("Ο ΔΙΟΙΚΗΤΗΣ", fRegular));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(50);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part18.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("(ΟΝΟΜΑΤΕΠΩΝΥΜΟ/ΒΑΘΜΟΣ)", fSmall));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(50);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part18.addCell(cell4);
        cell4 = new PdfPCell(new Phrase("(ΥΠΟΓΡΑΦΗ)", fSmall));
        cell4.setPadding(0);
        cell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setFixedHeight(50);
        cell4.setUseAscender(true);
        cell4.setUseDescender(true);
        part18.addCell(cell4);

        // The PDF is first written to memory. PdfWriter has to be attached before open() so that
        // added content reaches the stream. A Document created without a size uses A4 pages.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        // Margins are given as left, right, top and bottom in points, so the tables run almost
        // edge to edge. Each table's 100% width is measured between these margins.
        document.setMargins(1.25f, 1.25f, 0.1f, 0.1f);
        document.open();

        // The order of these calls is the top-to-bottom order on the page; part81, the e-mail row,
        // sits between part8 and part9.
        document.add(header);
        document.add(part1);
        document.add(part2);
        document.add(part3);
        document.add(part4);
        document.add(part5);
        document.add(part6);
        document.add(part7);
        document.add(part8);
        document.add(part81);
        document.add(part9);
        document.add(part10);
        document.add(part11);
        document.add(part12);
        document.add(part13);
        document.add(part14);
        document.add(part15);
        document.add(part16);
        document.add(part17);
        document.add(part18);

        // close() finishes the PDF, so out holds a complete file before it is copied to disk.
        document.close();
        // The random UUID name keeps this unstamped intermediate file apart from other temp files.
        // It is deleted once watermark has read it.
        String filename = storagePath + File.separator + "temp" + File.separator + UUID.randomUUID().toString() + ".pdf";

        File applicationFile = new File(filename);
        ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());

        Files.copy(bis, applicationFile.toPath(), StandardCopyOption.REPLACE_EXISTING); //Copying the content of the bytearray to the file
        IOUtils.closeQuietly(bis); //Closing the stream to free up memory
        String finalFile = application.getDemographicCode();
        // watermark writes its output as temp/<demographic code>.pdf, the same path that finalFile
        // is rebuilt to below.
        watermark(filename, BACKGROUND_POLICE, finalFile);
        // Deletes the unstamped intermediate file; deleteQuietly does not throw if removal fails.
        FileUtils.deleteQuietly(applicationFile);

        finalFile = storagePath + File.separator + "temp" + File.separator + application.getDemographicCode() + ".pdf";
        applicationFile = new File(finalFile);

        // The stamped file is read fully into memory before it is deleted, so the returned stream
        // does not depend on the file still existing.
        InputStream targetStream = new ByteArrayInputStream(FileUtils.readFileToByteArray(applicationFile));

        FileUtils.deleteQuietly(applicationFile);
        return targetStream;
    }

    /**
     * Adds one label cell and one value cell, each 13 points high, with 2 points of left padding
     * and no other padding. A table with 2k columns therefore needs k calls per row.
     */
    private void addTableRow2(String title, String value, PdfPTable table, Font font) {
        PdfPCell cell;
        cell = new PdfPCell(new Phrase(title, font));
        cell.setPadding(0);
        cell.setPaddingLeft(2);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setFixedHeight(13);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        table.addCell(cell);
        cell = new PdfPCell(new Phrase(value, font));
        cell.setPadding(0);
        cell.setPaddingLeft(2);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setFixedHeight(13);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        table.addCell(cell);
    }

    /**
     * Reads the PDF at filename and writes a copy to temp/<finalName>.pdf, with imageResource
     * drawn over every page at 20% opacity. Any file already at the destination is deleted first.
     */
    private void watermark(String filename, String imageResource, String finalName) throws IOException, DocumentException {
        String dest = storagePath + File.separator + "temp" + File.separator + finalName + ".pdf";
        Files.deleteIfExists(new File(dest).toPath());
        PdfReader reader = new PdfReader(new FileInputStream(filename));
        // iText numbers pages from 1, so the loop runs from 1 to n inclusive.
        int n = reader.getNumberOfPages();
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));
        Image img;
        img = Image.getInstance(this.getClass().getClassLoader().getResource(imageResource));

        // w and h are the image's natural size. Only their ratio h/w affects the drawn size.
        float w = img.getScaledWidth();
        float h = img.getScaledHeight();
        // A fill opacity of 0.2 makes the image 80% transparent. saveState and restoreState around
        // each page keep this setting from applying to any later drawing on that page's
        // over-content.
        PdfGState gs1 = new PdfGState();
        gs1.setFillOpacity(0.2f);
        for (int i = 1; i <= n; i++) {
            Rectangle pagesize = reader.getPageSizeWithRotation(i);
            float x = (pagesize.getLeft() + pagesize.getRight()) / 2;
            float y = (pagesize.getTop() + pagesize.getBottom()) / 2;

            x = pagesize.getWidth() * 0.8f;
            y = pagesize.getHeight() * 0.8f;

            PdfContentByte over = stamper.getOverContent(i);
            over.saveState();
            // set transparency
            over.setGState(gs1);
            log.debug("x: {}, y: {}, w: {}, h: {}", x, y, w, h);
            log.debug("x - (w / 2): {}, y - (h / 2): {}", x - (w / 2), y - (h / 2));

            // The matrix stretches the image to the full page width and sets its height to d =
            // x*h/w, where x is 80% of the page width. Its bottom edge sits at (y - d)/2, where y
            // is 80% of the page height. Example: an A4 page of 595 by 842 and a 1000 by 500 image
            // give x = 476, d = 238, y = 673.6 and a bottom edge at (673.6 - 238)/2 = 217.8.
            over.addImage(img, pagesize.getWidth(), 0, 0, (x * h / w), 0, (y - (x * h / w)) / 2);

            over.restoreState();
        }
        // Closing the stamper writes the stamped document to dest; the reader is closed after it.
        stamper.close();
        reader.close();
    }

    /**
     * Spring supplies these collaborators through the constructor, while storagePath is injected
     * into its field separately after construction.
     */
    public PrintoutService(SignatureRepository signatureRepository,
                           Gson gson,
                           ApplicationRepository applicationRepository,
                           IdentityRepository identityRepository,
                           PrintoutRepository printoutRepository,
                           CountryRepository countryRepository,
                           MinioClient minioClient,
                           IdentificationDocumentTypeRepository identificationDocumentTypeRepository) {
        this.signatureRepository = signatureRepository;
        this.gson = gson;
        this.applicationRepository = applicationRepository;
        this.identityRepository = identityRepository;
        this.printoutRepository = printoutRepository;
        this.countryRepository = countryRepository;
        this.minioClient = minioClient;
        this.identificationDocumentTypeRepository = identificationDocumentTypeRepository;
    }
}
