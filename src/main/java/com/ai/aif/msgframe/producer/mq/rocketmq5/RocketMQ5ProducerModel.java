package com.ai.aif.msgframe.producer.mq.rocketmq5;

import com.ai.aif.msgframe.producer.mq.BaseProducerModel;

/**
 * A RocketMQ 5 producer's model; the broker url is the gRPC proxy's endpoint.
 */
public class RocketMQ5ProducerModel extends BaseProducerModel {
}
