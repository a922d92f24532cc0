/*
 * Publishes outbound requests to Kafka: ICAO photo checks, signature, fingerprint, printout and
 * photo requests. Each method resolves its topic through TopicContext.topic with a fixed suffix,
 * builds or takes a request DTO, and sends it with a message key chosen for that request type.
 * Every payload goes through a Gson JSON round trip before sending. The object sent is therefore a
 * fresh instance rebuilt from the fields Gson serializes, not the object the method built or
 * received.
 */
package io.selrotia.dst.api.service;

import com.google.gson.Gson;

import io.selrotia.dst.commons.config.FingerprintConfig;
import io.selrotia.dst.commons.config.StorageBucket;
import io.selrotia.dst.commons.config.flow.DocumentType;
import io.selrotia.dst.commons.context.TopicContext;
import io.selrotia.dst.commons.dto.api.MyPhotoRequest;
import io.selrotia.dst.commons.dto.api.RestFingerprintRequestDTO;
import io.selrotia.dst.commons.dto.kafka.FingerprintRequestDTO;
import io.selrotia.dst.commons.dto.kafka.ICAORequestDTO;
import io.selrotia.dst.commons.dto.kafka.PrintoutRequestDTO;
import io.selrotia.dst.commons.dto.kafka.SignatureRequestDTO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class ApiProducer implements TopicContext {
    private static final Logger log = LogManager.getLogger(ApiProducer.class);

    private final Gson gson;
    private final KafkaTemplate<String, Object> kafkaTemplate;

    public void icaoCheck(String file) {
        String topic = topic("icao.check");
        ICAORequestDTO request = new ICAORequestDTO(StorageBucket.photos.name(), file);

        String jsonString = gson.toJson(request);

        // Keyed by file name, so repeated checks for the same file share a key and, under Kafka's
        // default partitioner, land on the same partition.
        kafkaTemplate.send(topic, file, gson.fromJson(jsonString, ICAORequestDTO.class));
    }

    public void requestSignature(String authorityId, String stationAlias, String signatureId) {
        String topic = topic("signature.request");

        SignatureRequestDTO request = new SignatureRequestDTO();
        request.setAuthorityId(authorityId);
        request.setAlias(stationAlias);
        request.setSignatureId(signatureId);
        String jsonString = gson.toJson(request);

        // The key is authorityId#stationAlias; for example, "A1" and "st2" give "A1#st2", which
        // keeps all of one station's requests under one key.
        kafkaTemplate.send(topic, (authorityId + "#" + stationAlias), gson.fromJson(jsonString, SignatureRequestDTO.class));
    }

    public void requestFingerprint(String authorityId, String stationAlias, RestFingerprintRequestDTO requestDTO) {
        String topic = topic("fingerprint.request");

        FingerprintRequestDTO request = new FingerprintRequestDTO();
        request.setAuthorityId(authorityId);
        request.setAlias(stationAlias);
        request.setFingerprintId(requestDTO.getFingerprintId());
        // The type string must parse as an int, or parseInt throws NumberFormatException. The
        // numeric code is mapped to a Type constant, and the message carries that constant's name.
        request.setType(FingerprintConfig.Type.fromCode(Integer.parseInt(requestDTO.getType())).name());
        // The hand string must equal a Hand constant name exactly, including case, or valueOf
        // throws IllegalArgumentException.
        request.setHand(FingerprintConfig.Hand.valueOf(requestDTO.getHand()).name());
        request.setFinger(requestDTO.getFinger());
        String jsonString = gson.toJson(request);

        kafkaTemplate.send(topic, (authorityId + "#" + stationAlias), gson.fromJson(jsonString, FingerprintRequestDTO.class));
    }

    public void requestPrintout(String authorityId, String stationAlias, String printoutId, Long id) {
        String topic = topic("printout.request");

        PrintoutRequestDTO request = new PrintoutRequestDTO();
        request.setId(id);
        request.setAuthorityId(authorityId);
        request.setAlias(stationAlias);
        request.setPrintoutId(printoutId);
        // The flow is fixed to the identity document code for every printout request.
        request.setFlow(DocumentType.IDENTITY.code());

        String jsonString = gson.toJson(request);
        kafkaTemplate.send(topic, (authorityId + "#" + stationAlias), gson.fromJson(jsonString, PrintoutRequestDTO.class));
    }

    public void requestMyPhoto(MyPhotoRequest myPhotoRequest) {
        String topic = topic("myphoto.request");

        String jsonString = gson.toJson(myPhotoRequest);
        // Keyed by protocolId#transactionId. Because the caller's DTO is sent as a round-tripped
        // copy, later changes the caller makes to it do not reach the message.
        kafkaTemplate.send(topic, (myPhotoRequest.getProtocolId() + "#" + myPhotoRequest.getTransactionId()), gson.fromJson(jsonString, MyPhotoRequest.class));
    }


    public ApiProducer(Gson gson, KafkaTemplate<String, Object> kafkaTemplate) {
        this.gson = gson;
        this.kafkaTemplate = kafkaTemplate;
    }
}
